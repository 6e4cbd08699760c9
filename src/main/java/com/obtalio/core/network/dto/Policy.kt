/*
 * Describes the full policy answer: rules, factors, modes, the running or ended session, device
 * hardening, subscription and reminder data, site blocking, and what the renewal screen may offer.
 * Only modes, hardening and reminders must be present; every other part falls back to null or an
 * empty value. renewalScreen and its oemCandidates default to objects of empty lists. Every
 * Hardening flag has a default, so an empty hardening object decodes to all locks off. Reminders,
 * by contrast, needs intervalHours. Times arrive as ISO-8601 strings, and the only conversion here
 * is validUntilMs.
 */
package com.obtalio.core.network.dto

import com.obtalio.core.network.Instants
import kotlinx.serialization.Serializable

/**
 * `GET policy`: all the server holds for the device, as of [serverTime]. Instants are ISO-8601;
 * [state] is an AdultState name; [urlBlocklist] maps each blocked domain to the rule blocking it.
 */
@Serializable
data class AdultPolicyDto(
    val dnsHost: String? = null,
    val serverTime: String? = null,
    val zoneOffsets: List<ZoneOffset>? = null,
    val rules: List<RuleView> = emptyList(),
    val sessionEnded: SessionEnded? = null,
    val session: SessionView? = null,
    val modes: PolicyModes,
    val hardening: Hardening,
    val factors: List<FactorView> = emptyList(),
    val state: String? = null,
    val message: String? = null,
    val subscription: Subscription? = null,
    val reminders: Reminders,
    val nextTransitionAt: String? = null,
    val blockedSites: List<String> = emptyList(),
    val catalogSitesVersion: Int = 0,
    val urlBlocklist: Map<String, String?> = emptyMap(),
    val sslOverrideOrigins: List<String> = emptyList(),
    val renewalScreen: RenewalScreen = RenewalScreen(),
) {
    /** [zone]'s UTC offset until [validUntil], then [nextOffsetSeconds]. */
    @Serializable
    data class ZoneOffset(
        val zone: String,
        val offsetSeconds: Int,
        val validUntil: String? = null,
        val nextOffsetSeconds: Int? = null,
    ) {
        /**
         * Converts validUntil to epoch milliseconds through Instants.toEpochMillis. The result is
         * nullable, so a caller must handle a zone offset that has no usable end instant.
         */
        fun validUntilMs(): Long? = Instants.toEpochMillis(validUntil)
    }

    /** The session [clientId] ended on the server, for [reason]. */
    @Serializable
    data class SessionEnded(val clientId: String, val reason: String)

    /** The device locks in force; [adbLockAt] is when USB debugging gets locked. */
    @Serializable
    data class Hardening(
        val lockFactoryReset: Boolean = false,
        val lockSafeBoot: Boolean = false,
        val lockAdb: Boolean = false,
        val lockUnknownSources: Boolean = false,
        val lockDateTime: Boolean = false,
        val lockAddUser: Boolean = false,
        val hideBlockedApps: Boolean = false,
        val lockManagedProfile: Boolean = false,
        val lockCloneApps: Boolean = false,
        val lockPrivateSpace: Boolean = false,
        val autoTime: Boolean = false,
        val adbLockAt: String? = null,
    )

    /**
     * Every field may be absent. lifetime and daysLeft are nullable, so a missing value reads as
     * null rather than false or zero, and a caller must treat the two cases apart.
     */
    @Serializable
    data class Subscription(
        val plan: String? = null,
        val startedAt: String? = null,
        val expiresAt: String? = null,
        val graceEndsAt: String? = null,
        val daysLeft: Int? = null,
        val lifetime: Boolean? = null,
    )

    /** Renewal reminders from [warnFrom] to [until], every [intervalHours]. */
    @Serializable
    data class Reminders(val warnFrom: String? = null, val intervalHours: Int, val until: String? = null)

    /** What the renewal screen may offer while the phone is held. */
    @Serializable
    data class RenewalScreen(
        val supportWhatsapp: String? = null,
        val kioskPackages: List<String> = emptyList(),
        val oemCandidates: OemCandidates = OemCandidates(),
    )

    /** Packages that may serve as the phone's dialer, SMS, contacts and in-call apps. */
    @Serializable
    data class OemCandidates(
        val dialer: List<String> = emptyList(),
        val sms: List<String> = emptyList(),
        val contacts: List<String> = emptyList(),
        val incall: List<String> = emptyList(),
    )
}
