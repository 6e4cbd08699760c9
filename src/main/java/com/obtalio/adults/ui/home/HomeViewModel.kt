/*
 * Builds the home screen's state by combining the enforcement snapshot, the open session row, the
 * protected-since instant, subscription state, rules, day totals and a one-second clock tick into
 * one HomeUiState through build. Any input that emits causes a full rebuild, and the tick makes
 * that happen at least once a second. The state is shared with WhileSubscribed, so every upstream
 * flow, the ticker included, stops a short while after the last collector leaves. User actions run
 * in viewModelScope and report back through the toast flow, which the host clears with
 * dismissToast.
 */
package com.obtalio.adults.ui.home

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obtalio.adults.sync.SnapshotHolder
import com.obtalio.adults.ui.model.Connectivity
import com.obtalio.adults.ui.model.DayTotals
import com.obtalio.adults.ui.model.InstalledAppsSource
import com.obtalio.adults.ui.model.ManualRefresh
import com.obtalio.adults.ui.model.ProtectionSince
import com.obtalio.adults.ui.model.RuleUi
import com.obtalio.adults.ui.model.RulesFeed
import com.obtalio.core.data.db.entity.SessionEntity
import com.obtalio.core.data.db.entity.SubscriptionStateEntity
import com.obtalio.core.data.repo.SessionsRepository
import com.obtalio.core.data.repo.SubscriptionRepository
import com.obtalio.core.engine.mode.SleepWindow
import com.obtalio.core.engine.model.AdultState
import com.obtalio.core.engine.model.EnforcementSnapshot
import com.obtalio.core.engine.permission.UsageAccess
import com.obtalio.core.engine.session.SessionEngine
import com.obtalio.core.engine.spi.EngineHooks
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * HomeViewModel — the home page's state, as one conflated [StateFlow].
 */
@HiltViewModel
class HomeViewModel @Inject constructor(
    private val snapshots: SnapshotHolder,
    private val sessionRows: SessionsRepository,
    private val subscriptions: SubscriptionRepository,
    private val rulesFeed: RulesFeed,
    private val appsSource: InstalledAppsSource,
    private val sessions: SessionEngine,
    private val connectivity: Connectivity,
    private val protectionSince: ProtectionSince,
    private val manualRefresh: ManualRefresh,
    @param:ApplicationContext private val context: Context,
) : ViewModel() {

    /**
     * Holds one pending message, with null meaning nothing to show. A newer message replaces one
     * not yet shown, and setting the same text twice in a row does not emit again unless it was
     * dismissed in between.
     */
    private val toast = MutableStateFlow<String?>(null)

    /** Rolling spinner for the Refresh action. */
    val refreshing: StateFlow<Boolean> = manualRefresh.refreshing

    /** Words from the last manual check. Consumed by the host, then dismissed. */
    val toastMessage: StateFlow<String?> = toast

    /**
     * The inner combine packs three flows into a Triple so the outer combine takes five. combine
     * emits only after every flow has produced a value, so the default HomeUiState stays in place
     * until then.
     */
    val state: StateFlow<HomeUiState> = combine(
        combine(snapshots.snapshot, sessionRows.observeOpen(), protectionSince.observe()) { snap, row, since -> Triple(snap, row, since) },
        subscriptions.observe(),
        rulesFeed.observe(),
        rulesFeed.observeDayTotals(),
        secondTicker(),
    ) { (snap, row, since), sub, rules, totals, now ->
        build(snap, row, since, sub, rules, totals, now)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), HomeUiState())

    /**
     * The two launches are independent coroutines, and neither waits for the other.
     */
    init {
        // Seed (or relabel) the local view of installed apps.
        viewModelScope.launch { appsSource.seedOrRelabel() }
        // Refresh the protected-since instant once on start.
        viewModelScope.launch { protectionSince.refresh() }
    }

    /** The Refresh action. Reports its outcome in words. */
    fun refresh() {
        viewModelScope.launch {
            // This suspends until the refresh finishes, and words then turns its outcome into the
            // toast text.
            val outcome = manualRefresh.run()
            toast.value = manualRefresh.words(outcome)
        }
    }

    /**
     * End the current session (the confirm button on the end-session dialog).
     *
     * If the engine refuses, the failure is logged and [refusalMessage] is
     * shown as a toast.
     */
    fun endSession(refusalMessage: String) {
        viewModelScope.launch {
            try {
                // Any exception from the engine counts as a refusal: it is logged, and the
                // caller's message is shown.
                sessions.end()
            } catch (failure: Exception) {
                Log.e(TAG, "Could not end the session", failure)

                toast.value = refusalMessage
            }
        }
    }

    /** The grant deep-link for the usage-access nudge row. */
    fun openUsageAccessSettings() = UsageAccess.openSettings(context)

    /** Consume the toast once the host has shown it. */
    fun dismissToast() {
        toast.value = null
    }

    private fun build(
        snap: EnforcementSnapshot,
        row: SessionEntity?,
        sinceAt: Long?,
        sub: SubscriptionStateEntity?,
        rules: List<RuleUi>,
        totals: DayTotals,
        now: Long,
    ): HomeUiState {
        val settings = snap.modeSettings
        // This is read on every rebuild, which is at least once a second, so a grant made in
        // system settings shows up within about a tick.
        val usageGranted = UsageAccess.isGranted(context)
        // The chip is computed once and drives chipDays, action and the periodFraction inputs
        // below.
        val chip = chipFor(snap.lifecycle.state, sub, now)
        return HomeUiState(
            loading = false,
            online = connectivity.isOnline(),
            zone = settings.timeZoneId,
            nowMs = now,
            state = snap.lifecycle.state,
            chip = chip,
            chipDays = if (chip == SubscriptionChip.GRACE) {
                // In grace the count comes from the grace end; otherwise it is the window
                // estimate, with null shown as 0.
                graceDaysLeft(sub, now)
            } else {
                windowDaysLeft(sub, now) ?: 0
            },
            daysLeft = activeDaysLeft(snap.lifecycle.state, sub, now),
            lifetime = sub?.lifetime == true,
            daysProtected = SealFigures.daysProtected(sinceAt, now, settings.timeZoneId),
            // The dial shows where the paid period stands *between renewals*.
            periodFraction = SealFigures.periodFraction(
                issuedAt = sub?.startedAt,
                expiresAt = sub?.expiresAt,
                now = now,
                lifetime = sub?.lifetime == true,
            ),
            action = actionFor(chip, usageGranted),
            session = snap.session?.takeIf { it.isOpen(now) },
            sessionDurationMs = (row?.durationSec?.toLong() ?: 0L) * MILLIS_PER_SECOND,
            sleepEnabled = settings.sleepEnabled,
            sleepActive = SleepWindow.isOpen(
                settings.sleepEnabled,
                settings.sleepStartMin,
                settings.sleepEndMin,
                now,
                settings.sleepZoneId,
            ),
            sleepStartMin = if (settings.sleepEnabled) settings.sleepStartMin else null,
            sleepEndMin = if (settings.sleepEnabled) settings.sleepEndMin else null,
            totals = totals,
            rules = rules,
        )
    }

    private fun chipFor(
        state: AdultState?,
        sub: SubscriptionStateEntity?,
        now: Long,
    ): SubscriptionChip = if (!EngineHooks.enforcing()) {
        // Not enforcing: no subscription to show.
        SubscriptionChip.OFF
    } else {
        // States other than TRIAL, GRACE and ACTIVE fall to PROTECTED.
        when (state) {
            AdultState.TRIAL -> SubscriptionChip.TRIAL
            AdultState.GRACE -> SubscriptionChip.GRACE
            AdultState.ACTIVE -> {
                // Lifetime is checked first, so a lifetime subscription never shows EXPIRING.
                if (sub?.lifetime == true) {
                    SubscriptionChip.PROTECTED
                } else if ((windowDaysLeft(sub, now) ?: Int.MAX_VALUE) <= WARN_DAYS) {
                    SubscriptionChip.EXPIRING
                } else {
                    SubscriptionChip.PROTECTED
                }
            }
            else -> SubscriptionChip.PROTECTED
        }
    }

    // Prefer the server's absolute instant; fall back to the whole-day estimate.
    private fun windowDaysLeft(sub: SubscriptionStateEntity?, now: Long): Int? =
        SealFigures.daysLeft(sub?.expiresAt, sub?.daysLeft, now)

    /**
     * The order matters: OFF and GRACE win even when usage access is missing, while a missing
     * grant takes precedence over EXPIRING's renew prompt.
     */
    private fun actionFor(chip: SubscriptionChip, usageGranted: Boolean): HomeAction = when {
        chip == SubscriptionChip.OFF -> HomeAction.SUBSCRIBE
        chip == SubscriptionChip.GRACE -> HomeAction.RENEW
        !usageGranted -> HomeAction.GRANT_USAGE
        chip == SubscriptionChip.EXPIRING -> HomeAction.RENEW
        else -> HomeAction.NONE
    }

    private fun activeDaysLeft(state: AdultState?, sub: SubscriptionStateEntity?, now: Long): Int? {
        // A count is offered only for an ACTIVE state backed by a subscription row.
        if (state != AdultState.ACTIVE || sub == null) return null
        // Zero or negative counts, and a null estimate, all become null.
        return (windowDaysLeft(sub, now) ?: return null).takeIf { it > 0 }
    }

    /** Whole days left in the grace window, ceiling. */
    private fun graceDaysLeft(sub: SubscriptionStateEntity?, now: Long): Int {
        // The grace end may sit in either field; accept each.
        val ends = sub?.graceEndsAt ?: sub?.remindersUntil ?: return 0
        val ms = ends - now
        // This is ceiling division. For example, 1 ms left gives 1 day, exactly DAY_MS gives 1,
        // and DAY_MS + 1 gives 2.
        return if (ms <= 0) 0 else ((ms + DAY_MS - 1) / DAY_MS).toInt()
    }

    /**
     * A 1 Hz wall-clock tick that keeps every elapsed figure moving on screen.
     */
    private fun secondTicker(): Flow<Long> = flow {
        // The loop never ends by itself and stops only when its collector is cancelled, which
        // happens once state stops being shared.
        while (true) {
            // The time comes from EngineHooks.nowMs rather than the system clock directly.
            emit(EngineHooks.nowMs())
            delay(TICK_MS)
        }
    }

    private companion object {
        const val TAG = "AdultsHomeVm"

        /** `daysLeft` at or below this paints the warm Expiring chip. */
        const val WARN_DAYS = 3
        /**
         * 24 × 60 × 60 × 1000 milliseconds.
         */
        const val DAY_MS = 86_400_000L
        const val MILLIS_PER_SECOND = 1000L
        /**
         * Upstream collection continues for this long after the last subscriber leaves before it
         * is cancelled.
         */
        const val STOP_TIMEOUT_MS = 5_000L
        const val TICK_MS = 1_000L
    }
}
