/*
 * Builds the Reports screen state: a seven-day usage list and a separate session history list.
 * `state` recomputes `buildDays` whenever mode settings, installed apps, the server week or the
 * selected index emits. `refresh` fills `week` only when a token exists, and `init` runs it once.
 * Both public flows use `WhileSubscribed` with the same stop timeout.
 */
package com.obtalio.adults.ui.reports

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obtalio.adults.modes.SessionEntry
import com.obtalio.adults.modes.SessionLog
import com.obtalio.adults.network.AdultsApi
import com.obtalio.adults.ui.UiFormats
import com.obtalio.adults.ui.model.AppUi
import com.obtalio.adults.ui.model.InstalledAppsSource
import com.obtalio.adults.ui.model.ScreenTime
import com.obtalio.adults.ui.model.TodayOpens
import com.obtalio.core.data.TokenStore
import com.obtalio.core.data.db.entity.ModeSettingsEntity
import com.obtalio.core.data.repo.ModeSettingsRepository
import com.obtalio.core.data.repo.SessionsRepository
import com.obtalio.core.data.repo.UsageRepository
import com.obtalio.core.engine.limit.UsageLedger
import com.obtalio.core.engine.spi.EngineHooks
import com.obtalio.core.network.ApiCall
import com.obtalio.core.network.valueOrNull
import com.obtalio.core.network.dto.UsageWeek
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Reports screen: the last seven days of usage plus the local session history.
 */
@HiltViewModel
class ReportsViewModel @Inject constructor(
    private val api: AdultsApi,
    private val tokens: TokenStore,
    private val usage: UsageRepository,
    private val modeSettings: ModeSettingsRepository,
    private val appsSource: InstalledAppsSource,
    sessions: SessionsRepository,
) : ViewModel() {

    /**
     * Null until `refresh` stores a result. While it is null, `buildDays` has no server data and
     * each day uses only cached rows, plus the live ledger for today.
     */
    private val week = MutableStateFlow<UsageWeek?>(null)
    /**
     * Holds the raw index passed to `selectDay`. It is clamped only when `state` is built, so an
     * out-of-range value never reaches the UI.
     */
    private val selectedIndex = MutableStateFlow(0)

    /** Session history from the local database, mapped to display entries. */
    val sessionLog: StateFlow<List<SessionEntry>> = sessions
        .observeHistory(SESSION_LOG_LIMIT)
        .map { rows ->
            val now = EngineHooks.nowMs()
            // `now` is read once per emission, so every entry in one list is judged against the
            // same instant. Rows for which `fromSession` returns null are dropped.
            rows.mapNotNull {
                SessionLog.fromSession(
                    type = it.type,
                    modeName = it.modeName,
                    startedAtMs = it.startedAtServer,
                    endsAtMs = it.endsAtServer,
                    durationSec = it.durationSec,
                    endedAtMs = it.endedAt,
                    endedReason = it.endedReason,
                    nowMs = now,
                )
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), emptyList())

    /**
     * Any emission from the four sources reruns the suspend `buildDays`, which reads the cache
     * once for each of the seven days. A null settings row falls back to a default
     * `ModeSettingsEntity` and its time zone.
     */
    val state: StateFlow<ReportsUiState> = combine(modeSettings.observe(), appsSource.observeApps(), week, selectedIndex) { settings, apps, weekView, index ->
        val days = buildDays(settings ?: ModeSettingsEntity(), apps, weekView)
        // With 7 days, index 9 becomes 6 and -2 becomes 0. `coerceAtLeast(0)` keeps the upper
        // bound from reaching -1 on an empty list, where `coerceIn(0, -1)` would throw.
        ReportsUiState(false, days, index.coerceIn(0, (days.size - 1).coerceAtLeast(0)))
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), ReportsUiState())

    /**
     * The seeding job is launched before `refresh`, but the two coroutines are not ordered against
     * each other.
     */
    init {
        // Seed or relabel the installed apps once on open.
        viewModelScope.launch { appsSource.seedOrRelabel() }
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            try {
                // Without a non-blank token, no request is made and `week` keeps its current
                // value.
                val hasToken = !tokens.currentToken().isNullOrBlank()
                if (!hasToken) return@launch
                val result = ApiCall.execute { api.usageWeek() }
                // Whatever `valueOrNull` returns replaces the stored week. An exception skips this
                // assignment and is only logged.
                week.value = result.valueOrNull()
            } catch (e: Exception) {
                Log.d(TAG, "Could not read the usage week", e)
            }
        }
    }

    /**
     * No bounds check here; `state` clamps the index.
     */
    fun selectDay(index: Int) { selectedIndex.value = index }

    /**
     * Builds the last seven days, starting with today, from today's live
     * ledger, the server week and the cached daily rows.
     */
    private suspend fun buildDays(settings: ModeSettingsEntity, apps: List<AppUi>, weekView: UsageWeek?): List<ReportDay> {
        val tz = settings.tz
        val now = EngineHooks.nowMs()
        val installed = apps.associateBy { it.packageName }
        val weekDays = weekView?.days.orEmpty().associateBy { it.day }
        val todayKey = UsageLedger.dayKey(now, tz)
        val dayStart = UsageLedger.startOfDayMillis(now, tz)
        // Used as today's day length, so today's rows are measured against the minutes elapsed so
        // far, not 1440.
        val elapsedToday = ScreenTime.elapsedMinutes(now, dayStart)
        return (0 until WEEK_DAYS).map { offset ->
            // Noon of each day, stepped back from today's: a 23- or 25-hour day between moves it
            // by an hour, still within its own calendar day.
            val atMs = dayStart + MILLIS_PER_DAY / 2 - offset * MILLIS_PER_DAY
            val dayKey = UsageLedger.dayKey(atMs, tz)
            val cached = try {
                usage.forDay(dayKey)
            } catch (e: Exception) {
                // A failed read shows the day without cached rows.
                Log.w(TAG, "Could not read the cached day $dayKey", e)
                emptyList()
            }
            val server = weekDays[dayKey]
            val isToday = dayKey == todayKey
            // Only today reads the live ledger. If that read fails, `totalMinutes` and `opens`
            // fall back to the row totals and the server or cached sums.
            val liveForDay = if (isToday) liveLedger(now, tz) else null
            val minutes = ReportRows.minutesByPackage(
                liveMillis = liveForDay,
                server = server?.apps?.associate { it.packageName to it.minutes }.orEmpty(),
                cached = cached.associate { it.packageName to it.usedMinutes },
            )
            val attempts = cached.associate { it.packageName to it.blockedAttempts }
            val labels = server?.apps?.associate { it.packageName to it.label }.orEmpty()
            // Today counts only the minutes elapsed so far; past days the full 24 h.
            val dayMinutes = if (isToday) elapsedToday else ScreenTime.MINUTES_PER_DAY
            val dayRows =
                ReportRows.of(minutes, dayMinutes, attempts, installed, labels)
            ReportDay(
                dayKey = dayKey,
                dayName = UiFormats.dayName(atMs, tz),
                dateLabel = UiFormats.date(atMs, tz),
                totalMinutes = if (liveForDay != null) ScreenTime.todayMinutes(liveForDay, now, dayStart) else dayRows.totalMinutes,
                opens = if (liveForDay != null) TodayOpens.total(UsageLedger.todayOpensByPackage(now, tz), installed.keys, self = "com.obtalio.adults")
                else server?.apps?.sumOf { it.opens } ?: cached.sumOf { it.opens },
                blockedAttempts = cached.sumOf { it.blockedAttempts },
                apps = dayRows.apps,
            )
        }
    }

    /** Today's live ledger, or null when it can't be read. */
    private fun liveLedger(nowMs: Long, zone: String): Map<String, Long>? {
        // Any exception is logged and turned into null, so one failed ledger read never fails the
        // whole week.
        try {
            return UsageLedger.todayByPackage(nowMs, zone)
        } catch (e: Exception) {
            Log.w(TAG, "Could not read the live ledger", e)
            return null
        }
    }

    private companion object {
        const val TAG = "AdultsReportsVm"
        /**
         * A fixed 24-hour step; the noon anchor absorbs daylight-saving shifts.
         */
        const val MILLIS_PER_DAY = 86_400_000L
        const val WEEK_DAYS = 7
        /**
         * Keeps the upstream flows running for five seconds after the last collector leaves, so a
         * brief resubscribe does not restart them.
         */
        const val STOP_TIMEOUT_MS = 5_000L
        const val SESSION_LOG_LIMIT = 500
    }
}
