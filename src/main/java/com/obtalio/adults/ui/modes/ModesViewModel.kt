package com.obtalio.adults.ui.modes

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obtalio.adults.data.ModeTermEntity
import com.obtalio.adults.data.ModeTermsRepository
import com.obtalio.adults.sync.SnapshotHolder
import com.obtalio.adults.sync.SnapshotWindows
import com.obtalio.adults.ui.model.AppUi
import com.obtalio.adults.ui.model.InstalledAppsSource
import com.obtalio.core.data.JsonPackages
import com.obtalio.core.data.db.entity.CustomModeEntity
import com.obtalio.core.data.db.entity.ModeSettingsEntity
import com.obtalio.core.data.db.entity.SessionEntity
import com.obtalio.core.data.repo.CustomModesRepository
import com.obtalio.core.data.repo.ModeSettingsRepository
import com.obtalio.core.data.repo.SessionsRepository
import com.obtalio.core.engine.calls.StrictSessionAudio
import com.obtalio.core.engine.mode.SleepWindow
import com.obtalio.core.engine.model.EnforcementSnapshot
import com.obtalio.core.engine.model.SessionType
import com.obtalio.core.engine.session.SessionEngine
import com.obtalio.core.engine.session.SessionOutcome
import com.obtalio.core.engine.spi.EngineHooks
import com.obtalio.core.network.dto.CustomModePatch
import com.obtalio.core.network.dto.ModesPatch
import com.obtalio.core.network.dto.StrictModePatch
import com.obtalio.core.network.dto.WireMinute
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
import kotlinx.serialization.json.Json

/**
 * State and actions for the adult Modes tab: the open session, the study, strict
 * and sleep settings, the custom modes and the permission state. Settings are
 * saved locally; sessions start and end through the session engine.
 */
@HiltViewModel
class ModesViewModel @Inject constructor(
    private val snapshots: SnapshotHolder,
    private val sessionRows: SessionsRepository,
    private val modeSettings: ModeSettingsRepository,
    internal val customModes: CustomModesRepository,
    private val modeTerms: ModeTermsRepository,
    private val appsSource: InstalledAppsSource,
    private val sessions: SessionEngine,
    private val json: Json,
    @ApplicationContext private val context: Context,
) : ViewModel() {

    /** A one-shot message, such as a session refusal reason. Null hides the toast. */
    private val toast = MutableStateFlow<String?>(null)

    /** One-shot messages the screen shows; null hides the toast. */
    val toastMessage: StateFlow<String?> = toast

    /**
     * The built screen state, rebuilt on each tick. The saved study and sleep apps
     * resolve against the installed apps, and apps blocked right now drop out of the
     * study and custom-mode choices.
     */
    val state: StateFlow<ModesUiState> = combine(
        combine(snapshots.snapshot, sessionRows.observeOpen()) { snapshot, session ->
            snapshot to session
        },
        modeSettings.observe(),
        appsSource.observeApps(),
        ticker(),
        combine(customModes.observeAll(), modeTerms.observeAll()) { modes, terms ->
            modes to terms
        },
    ) { (snapshot, session), storedSettings, apps, nowMs, (modes, terms) ->
        build(snapshot, session, storedSettings ?: ModeSettingsEntity(), apps, nowMs, modes, terms)
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS),
        initialValue = ModesUiState(),
    )

    init {
        // This runs once per view model, apart from the state flow.
        viewModelScope.launch { appsSource.seedOrRelabel() }
    }

    /**
     * Start a Study session for [durationMin] minutes, optionally [mandatory], over
     * the chosen study apps. A refusal shows the matching text from [messages].
     */
    fun startStudy(durationMin: Int, mandatory: Boolean, messages: RefusalMessages) {
        viewModelScope.launch {
            // The apps come from the last built state. Saved study apps that are not installed, or
            // were blocked at the last tick, are never targeted.
            val studyApps = state.value.studyApps.map { it.packageName }.toSet()
            val outcome = sessions.start(
                type = SessionType.STUDY,
                durationSec = durationMin * SECONDS_PER_MINUTE,
                mandatory = mandatory,
                targetApps = studyApps,
            )
            reportOutcome(outcome, messages)
        }
    }

    /**
     * Start a Study session over one custom mode's apps, tagged with the mode's id
     * and name. A refusal shows the matching text from [messages].
     */
    fun startCustomMode(mode: CustomModeUi, durationMin: Int, mandatory: Boolean, messages: RefusalMessages) {
        viewModelScope.launch {
            val outcome = sessions.start(
                type = SessionType.STUDY,
                durationSec = durationMin * SECONDS_PER_MINUTE,
                mandatory = mandatory,
                targetApps = mode.packages.toSet(),
                modeId = mode.clientId,
                modeName = mode.name,
            )
            reportOutcome(outcome, messages)
        }
    }

    /**
     * Save a custom mode: created when [clientId] is new, patched when it exists.
     * An existing mode is refused with [lockedMessage] while its commit term is
     * locked, and with [refusedMessage] while its own planned window is open.
     */
    fun saveCustomMode(
        clientId: String,
        name: String,
        icon: String,
        durationMin: Int,
        packages: List<String>,
        windowStartMin: Int? = null,
        windowEndMin: Int? = null,
        refusedMessage: String = "",
        // A custom mode's minimum commit, in days.
        commitDays: Int? = null,
        // The message for a commit-lock refusal. Defaults to refusedMessage.
        lockedMessage: String = refusedMessage,
    ) {
        viewModelScope.launch {
            val nowMs = System.currentTimeMillis()
            val existing = customModes.byClientId(clientId)
            // A new client id skips both refusals. For an existing mode, a locked term wins over
            // an open window because it is checked first.
            if (existing != null && isTermLocked(clientId)) {
                toast.value = lockedMessage
                return@launch
            }
            // An edit is refused while this mode's own planned window is open.
            if (existing != null && isOwnWindowOpen(existing)) {
                toast.value = refusedMessage
                return@launch
            }
            // The engine clock and the wall clock are both passed. The wall-clock value is also
            // the local save time used below.
            val plan = CustomModeWrites.build(
                json = json, clientId = clientId, existing = existing, name = name, icon = icon,
                durationMin = durationMin, packages = packages, windowStartMin = windowStartMin,
                windowEndMin = windowEndMin, commitDays = commitDays,
                EngineHooks.nowMs(), nowMs, modeSettings.currentOrDefault().tz,
            )
            // A new mode's row and its term are written through one together call, and the same
            // holds for an edit.
            if (existing == null) {
                modeTerms.together(clientId, plan.term) {
                    customModes.saveNew(plan.row, plan.createBody, nowMs)
                }
            } else {
                // When the plan has no window and the stored minutes are both null, nothing
                // changed and both wire fields stay null, so they are left out of the patch.
                // Clearing a stored window counts as a change and sends WireMinute.of(null).
                // Example: stored 1320 to 420 and planned 1320 to 420 leaves both fields null.
                val window = plan.window
                // The window minutes are only sent when they differ from the stored ones.
                val windowChanged = existing.windowStartMin != window?.startMin ||
                    existing.windowEndMin != window?.endMin
                // The mode counts as mandatory exactly when the plan has commit seconds.
                val patch = CustomModePatch(
                    name = name, icon = icon, durationMin = durationMin, targetApps = packages,
                    windowStartMin = if (windowChanged) WireMinute.of(window?.startMin) else null,
                    windowEndMin = if (windowChanged) WireMinute.of(window?.endMin) else null,
                    mandatory = plan.commitSeconds != null, mandatoryMinDurationSec = plan.commitSeconds,
                    clientUpdatedAt = plan.stamp, windowTz = modeSettings.currentOrDefault().tz,
                )
                // The edit stores the encoded patch with the row.
                val patchJson = json.encodeToString(CustomModePatch.serializer(), patch)
                modeTerms.together(clientId, plan.term) {
                    customModes.saveEdit(plan.row, plan.createBody, patchJson, nowMs)
                }
            }
        }
    }

    /** Whether the mode's commit term is locked right now. */
    private suspend fun isTermLocked(clientId: String): Boolean {
        val term = modeTerms.byClientId(clientId)
        return term != null && term.isLocked(EngineHooks.nowMs())
    }

    /** Whether this mode's own stored planned window is open now. */
    private suspend fun isOwnWindowOpen(mode: CustomModeEntity): Boolean =
        SnapshotWindows.isModeWindowOpen(mode, modeSettings.currentOrDefault().tz, EngineHooks.nowMs())

    /**
     * Delete a custom mode by [clientId]. Refused while its commit term is locked,
     * while its own planned window is open, or while the open session runs it.
     * A missing mode is a no-op.
     */
    fun deleteCustomMode(
        clientId: String,
        runningMessage: String,
        // The own-planned-window refusal. Defaults to the running text.
        windowMessage: String = runningMessage,
        // The commit-lock refusal. Defaults to the window text.
        lockedMessage: String = windowMessage,
    ) {
        viewModelScope.launch {
            // The term lock is checked before the mode row is read, so a locked term refuses even
            // when the row is gone. Refusals are checked in this order: lock, then own window,
            // then running session, and only the first applies.
            if (isTermLocked(clientId)) {
                toast.value = lockedMessage
                return@launch
            }
            val existing = customModes.byClientId(clientId)
            // Refuse a delete during this mode's own planned window, or while the
            // open session runs this mode.
            if (existing != null && isOwnWindowOpen(existing)) {
                toast.value = windowMessage
                return@launch
            }
            // The open session comes from the last built state and is rechecked against the wall
            // clock. The mode id comes from the stored open row, so both must agree before the
            // delete is refused.
            val session = state.value.session
            if (session != null && session.isOpen(System.currentTimeMillis()) &&
                sessionRows.openRow()?.modeClientId == clientId
            ) {
                toast.value = runningMessage
                return@launch
            }
            // The row is read again here, and a missing mode ends the delete with no toast.
            val mode = customModes.byClientId(clientId) ?: return@launch
            // The delete runs inside modeTerms.together with a null term.
            modeTerms.together(clientId, null) {
                customModes.deleteLocal(mode)
            }
        }
    }

    /**
     * Start a Strict session for [durationMin] minutes. It is always mandatory and
     * targets no apps. A refusal shows the matching text from [messages].
     */
    fun startStrict(durationMin: Int, messages: RefusalMessages) {
        viewModelScope.launch {
            val outcome = sessions.start(
                type = SessionType.STRICT,
                durationSec = durationMin * SECONDS_PER_MINUTE,
                mandatory = true,
                targetApps = emptySet(),
            )
            reportOutcome(outcome, messages)
        }
    }

    /** End the open session on demand. */
    fun endSession(messages: RefusalMessages) {
        viewModelScope.launch {
            val outcome = sessions.end()
            reportOutcome(outcome, messages)
        }
    }

    /** Show an engine refusal as a toast; other outcomes need nothing. */
    private fun reportOutcome(outcome: SessionOutcome, messages: RefusalMessages) {
        if (outcome is SessionOutcome.Refused) {
            toast.value = messages.of(outcome.reason)
        }
    }

    /** Save the study apps and their per-session duration. */
    fun saveStudy(durationMin: Int, apps: Set<String>) {
        viewModelScope.launch {
            val plan = ModeSettingsWrites.study(modeSettings.currentOrDefault(), durationMin, apps)
            patch(plan.settings, plan.patch)
        }
    }

    /** Save the Strict session length. */
    fun saveStrictDuration(durationMin: Int) {
        viewModelScope.launch {
            val current = modeSettings.currentOrDefault()
            val saved = current.copy(strictDurationMin = durationMin)
            patch(saved, ModesPatch(strict = StrictModePatch(durationMinutes = durationMin)))
        }
    }

    /**
     * Save the sleep schedule and allowed apps. Refused with [refusedMessage] while
     * the sleep window is open.
     */
    fun saveSleep(enabled: Boolean, startMin: Int?, endMin: Int?, apps: Set<String>, refusedMessage: String) {
        viewModelScope.launch {
            val current = modeSettings.currentOrDefault()
            // The check uses the engine clock now, not the last tick, so a window that opened
            // since the last rebuild still refuses.
            if (isSleepWindowOpen(current)) {
                toast.value = refusedMessage
                return@launch
            }
            val plan = ModeSettingsWrites.sleep(current, enabled, startMin, endMin, apps)
            patch(plan.settings, plan.patch)
        }
    }

    /** Save the apps allowed during sleep, keeping the current schedule. */
    fun saveSleepApps(apps: Set<String>, refusedMessage: String) {
        // The schedule comes from the last built state. saveSleep then reads the stored settings
        // again for its window check and its plan.
        val current = state.value
        saveSleep(
            enabled = current.sleepEnabled,
            startMin = current.sleepStartMin,
            endMin = current.sleepEndMin,
            apps = apps,
            refusedMessage = refusedMessage,
        )
    }

    /**
     * Whether the sleep window is open right now on the engine clock, in the
     * captured sleep zone or else the settings zone.
     */
    private fun isSleepWindowOpen(current: ModeSettingsEntity): Boolean = SleepWindow.isOpen(
        enabled = current.sleepEnabled,
        startMin = current.sleepStartMin,
        endMin = current.sleepEndMin,
        nowMs = EngineHooks.nowMs(),
        zoneId = current.sleepTzCaptured ?: current.tz,
    )

    /** Save a settings patch locally. A save error is only logged. */
    private suspend fun patch(settings: ModeSettingsEntity, body: ModesPatch) {
        // Encoding and save errors alike are logged and not shown, so a failed save leaves the
        // screen on the stored values.
        try {
            val payload = json.encodeToString(ModesPatch.serializer(), body)
            // The settings are saved locally under the patch_modes kind, stamped with the engine
            // clock.
            modeSettings.saveLocal(settings, "patch_modes", payload, EngineHooks.nowMs())
        } catch (e: Exception) {
            Log.e(TAG, "Could not save the mode settings", e)
        }
    }

    /** The intent requesting the call-screening role. */
    fun callScreeningIntent(): Intent = StrictSessionAudio.callScreeningRequestIntent(context)

    /** The Do Not Disturb access settings intent. */
    fun dndSettingsIntent(): Intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)

    /**
     * A StateFlow drops a value equal to its current one, so the toast must be cleared before the
     * same message can show again.
     */
    fun dismissToast() {
        toast.value = null
    }

    /** Build the screen state from the snapshot, open session, settings, apps and custom modes. */
    private fun build(
        snapshot: EnforcementSnapshot,
        session: SessionEntity?,
        settings: ModeSettingsEntity,
        apps: List<AppUi>,
        nowMs: Long,
        modes: List<CustomModeEntity>,
        terms: List<ModeTermEntity>,
    ): ModesUiState {
        // On a duplicate client id, the last term wins.
        val termByClientId = terms.associateBy { it.clientId }
        // Apps blocked right now drop out of the choices.
        val blocked = ModeApps.blocked(snapshot, nowMs)
        // With nothing blocked, the installed list is used as it is.
        val pickable = if (blocked.isEmpty()) apps else apps.filter { it.packageName !in blocked }
        // Study, sleep and mode apps resolve only against pickable apps. A package that is not
        // installed or is blocked now drops out, and stored order is kept.
        val byPackage = pickable.associateBy { it.packageName }
        val studyPackages = JsonPackages.decode(settings.studyApps)
        val sleepPackages = JsonPackages.decode(settings.sleepApps)
        // The session shown comes from the snapshot, not the session row, and only while it is
        // open at this tick.
        val openSession = snapshot.session?.takeIf { it.isOpen(nowMs) }
        // sessionDurationMs is the session row's durationSec in millis, or 0 without a row. For
        // example, 1500 becomes 1_500_000.
        return ModesUiState(
            loading = false,
            zone = settings.tz,
            nowMs = nowMs,
            session = openSession,
            sessionDurationMs = (session?.durationSec?.toLong() ?: 0L) * MILLIS_PER_SECOND,
            studyDurationMin = settings.studyDurationMin,
            studyApps = studyPackages.mapNotNull { byPackage[it] },
            strictDurationMin = settings.strictDurationMin,
            sleepEnabled = settings.sleepEnabled,
            sleepStartMin = settings.sleepStartMin,
            sleepEndMin = settings.sleepEndMin,
            sleepApps = sleepPackages.mapNotNull { byPackage[it] },
            sleepActive = SleepWindow.isOpen(
                enabled = settings.sleepEnabled,
                startMin = settings.sleepStartMin,
                endMin = settings.sleepEndMin,
                nowMs = nowMs,
                zoneId = settings.sleepTzCaptured ?: settings.tz,
            ),
            sleepEndsAtMs = SleepWindow.endsAtMs(
                enabled = settings.sleepEnabled,
                startMin = settings.sleepStartMin,
                endMin = settings.sleepEndMin,
                nowMs = nowMs,
                zoneId = settings.sleepTzCaptured ?: settings.tz,
            ),
            customModes = modes.map { mode ->
                val modePicks = ModeApps.withoutBlocked(JsonPackages.decode(mode.apps), blocked)
                // This mode's own planned window, in the settings zone.
                val window = SnapshotWindows.storableModeWindow(mode.windowStartMin, mode.windowEndMin)
                    ?.copy(zoneId = settings.tz)
                // A mode's packages drop only blocked apps. Its apps list also drops apps that are
                // not installed. With no stored window, windowActive is false and the end time is
                // null.
                CustomModeUi(
                    clientId = mode.clientId,
                    name = mode.name,
                    icon = mode.icon,
                    durationMin = mode.durationMin,
                    packages = modePicks,
                    apps = modePicks.mapNotNull { byPackage[it] },
                    windowStartMin = window?.startMin,
                    windowEndMin = window?.endMin,
                    windowActive = window?.isOpen(nowMs) ?: false,
                    windowEndsAtMs = window?.endsAtMs(nowMs),
                    mandatory = termByClientId[mode.clientId]?.mandatory == true,
                    // From the mode's commit term: when its lock ends and whether it is locked now.
                    lockedUntilMs = termByClientId[mode.clientId]?.lockedUntilMs,
                    termLocked = termByClientId[mode.clientId]?.isLocked(nowMs) ?: false,
                )
            },
            allApps = pickable,
            // Live permission reads for the opt-in toggles.
            callScreeningHeld = StrictSessionAudio.isCallScreeningRoleHeld(context),
            dndGranted = StrictSessionAudio.isDndGranted(context),
        )
    }

    /** Emits the engine clock at once and then every [TICK_MS]. */
    private fun ticker(): Flow<Long> = flow {
        // This runs until the shared state stops, 5 s after the last subscriber leaves. Each tick
        // rebuilds the whole state, including the permission reads.
        while (true) {
            emit(EngineHooks.nowMs())
            delay(TICK_MS)
        }
    }

    /**
     * Session durations go to the engine in seconds. The clock ticks once a second, and sharing
     * survives a 5 s gap, for example a configuration change.
     */
    private companion object {
        const val TAG = "AdultsModesVm"

        // Seconds per minute, converting the chosen duration into a session duration.
        const val SECONDS_PER_MINUTE = 60

        // Converts the stored session seconds to millis.
        const val MILLIS_PER_SECOND = 1000L

        // How often the state is rebuilt.
        const val TICK_MS = 1_000L

        // How long the state stays shared after the last subscriber leaves.
        const val STOP_TIMEOUT_MS = 5_000L
    }
}
