package com.obtalio.adults.ui.account

import com.obtalio.core.engine.model.AdultState

/**
 * The account screen's state.
 *
 * @property state the stored entitlement state; null when not known yet
 * @property plan the plan name; null when not known
 * @property daysLeft whole days to the renewal moment; null when there is none (lifetime)
 * @property lifetime a lifetime entitlement — no renewal exists, so the panel shows no renew affordance
 * @property expiresAtMs the epoch millis of the renewal moment; null when there is none (lifetime)
 * @property periodFraction the fraction of the paid period that has passed; null when the period is unknown
 * @property daysProtected the number of days protected so far; null when not known
 * @property supportWhatsapp the support WhatsApp number; null when none is set
 */
data class AccountUiState(
    /** First read in flight. */
    val loading: Boolean = true,
    /** The IANA time zone the dates are rendered against. */
    val zone: String = "Africa/Cairo",
    /** The profile's display name. */
    val name: String = "",
    /** The profile's contact email (optional; empty is legitimate). */
    val email: String = "",
    /** This phone's own number; empty when not filled in. */
    val phone: String = "",
    /** The profile's avatar URL, if any. */
    val avatarUrl: String? = null,
    /** When this profile was provisioned; null when not known. */
    val provisionedAtMs: Long? = null,
    /** The trial's first day; null when not known. */
    val trialStartedAtMs: Long? = null,
    /** The trial's end instant; null when the entitlement isn't a trial or not known. */
    val trialEndsAtMs: Long? = null,
    val state: AdultState? = null,
    val plan: String? = null,
    val daysLeft: Int? = null,
    val lifetime: Boolean = false,
    val expiresAtMs: Long? = null,
    val periodFraction: Float? = null,
    val daysProtected: Int? = null,
    /** The in-app PIN is set on this phone. */
    val appLockEnabled: Boolean = false,
    /** The version figure as the UI shows it. */
    val version: String = AppVersion.shown("1.0.47-adults"),
    val supportWhatsapp: String? = null,
    /** Whether protection is on. */
    val protectionOn: Boolean = false,
) {
    /** A renewal exists at all — a lifetime entitlement has none, so the panel shows no renew affordance. */
    val showRenew: Boolean get() = !lifetime

    /**
     * The renew link is shown in the urgent tone when protection is off, the entitlement is in grace,
     * or at most [WARN_DAYS] days are left.
     */
    val renewUrgent: Boolean
        get() = !protectionOn ||
            state == AdultState.GRACE ||
            (daysLeft != null && daysLeft <= WARN_DAYS)

    /**
     * The check is inclusive: 3 days left is urgent, 4 is not, and 0 or a negative count also
     * qualifies. A null daysLeft never trips this clause, so a lifetime entitlement turns urgent
     * only when protection is off or the state is GRACE. The three clauses in renewUrgent are
     * independent, so any one of them alone is enough. Changing this value moves the threshold for
     * every entitlement that has a renewal moment.
     */
    private companion object {
        /** The days-left figure at or under which the renew link earns the urgent tone. */
        const val WARN_DAYS = 3
    }
}
