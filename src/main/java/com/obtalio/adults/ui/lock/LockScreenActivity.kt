package com.obtalio.adults.ui.lock

import android.app.ActivityManager
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.obtalio.adults.R
import com.obtalio.adults.sync.AdultsModes
import com.obtalio.adults.sync.RunNarrowing
import com.obtalio.adults.sync.SnapshotHolder
import com.obtalio.adults.ui.locale.AppLanguage
import com.obtalio.core.data.locale.AppLocales
import com.obtalio.core.data.prefs.SessionStore
import com.obtalio.core.data.repo.SessionsRepository
import com.obtalio.core.design.ModePalette
import com.obtalio.core.design.ModePalettes
import com.obtalio.core.design.ObtalioAccent
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.Spacing
import com.obtalio.core.design.components.LockScreenScaffold
import com.obtalio.core.engine.mode.DailyWindow
import com.obtalio.core.engine.mode.Kiosk
import com.obtalio.core.engine.mode.KioskScreen
import com.obtalio.core.engine.mode.Resolved
import com.obtalio.core.engine.model.EnforcementSnapshot
import com.obtalio.core.engine.policy.DeviceOwnerManager
import com.obtalio.core.engine.session.SessionEngine
import com.obtalio.core.engine.spi.EngineHooks
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The kiosk screen. It owns lock task, shows the lock face for whatever
 * [SnapshotHolder] hands it, and launches the allowed apps from inside itself.
 */
@AndroidEntryPoint
class LockScreenActivity : Hilt_LockScreenActivity() {

    @Inject lateinit var snapshots: SnapshotHolder

    @Inject lateinit var sessions: SessionEngine

    @Inject lateinit var sessionRows: SessionsRepository

    @Inject lateinit var sessionStore: SessionStore

    private val deviceOwnerManager by lazy { DeviceOwnerManager(applicationContext) }

    /**
     * Written when a new face resolves and read by the lifecycle callbacks. It stays NONE until
     * the first face is reported, so early onResume and onPause calls report and pin with NONE.
     */
    @Volatile
    private var shownKiosk: Kiosk = Kiosk.NONE

    // Apply the app's own locale before anything is inflated.
    override fun attachBaseContext(base: Context) {
        AppLanguage.followSystem(base)
        super.attachBaseContext(AppLocales.wrap(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only an open Strict session shows this activity over the keyguard.
        setShowWhenLocked(isStrictSessionOpen())

        // Back does nothing on the kiosk.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Deliberately empty.
                }
            },
        )

        setContent {
            val snapshot by snapshots.snapshot.collectAsStateWithLifecycle()
            val openSession by sessionRows.observeOpen().collectAsStateWithLifecycle(null)
            val nowMs = rememberSecondTicker()

            // Keyed on the ticker as well as the snapshot, so a face that depends on the time
            // re-resolves every second even when the snapshot is unchanged.
            val resolved = remember(snapshot, nowMs) { faceFor(snapshot, nowMs) }

            // Report every newly resolved kiosk face.
            LaunchedEffect(resolved.kiosk) {
                onKioskShown(resolved.kiosk)
            }

            // Nothing left to enforce once a real snapshot resolves to no kiosk;
            // finishing happens in an effect, outside composition.
            if (resolved.kiosk == Kiosk.NONE && snapshot != EnforcementSnapshot.EMPTY) {
                // Keyed on Unit, so it launches once each time this branch is entered. The guard
                // in releaseAndFinish covers any call after the activity has started finishing.
                LaunchedEffect(Unit) { releaseAndFinish() }
            }

            ObtalioTheme(true, ObtalioAccent.GOLD, paletteFor(resolved.kiosk)) {
                // Countdown length of the open session, or zero without one.
                val sessionDurationMs = openSession?.durationSec?.times(MILLIS_PER_SECOND) ?: 0L
                LockScreenFace(
                    resolved,
                    snapshot,
                    nowMs,
                    sessionDurationMs,
                    ::launchAllowed,
                    ::endSession,
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // onPause reported this kiosk as hidden, so it is reported again here. Pinning on every
        // resume re-enters lock task if it was left while the screen was away.
        KioskScreen.onShown(shownKiosk)
        pinToScreen()
    }

    override fun onPause() {
        super.onPause()
        KioskScreen.onHidden(shownKiosk)
    }

    // A Strict kiosk that gets stopped while enforcement is on sends the user
    // to the home screen, unless a teardown is running.
    override fun onStop() {
        super.onStop()
        // The kiosk recorded at stop time decides this, so a Strict face that was just replaced
        // does not redirect.
        if (shownKiosk == Kiosk.STRICT &&
            !EngineHooks.teardown.inProgress() &&
            EngineHooks.enforcing()
        ) {
            startActivity(homeIntent())
        }
    }

    private fun faceFor(snapshot: EnforcementSnapshot, nowMs: Long): Resolved {
        // Without enforcement there is no face to show.
        if (!EngineHooks.enforcing()) return Resolved.NONE
        val resolved = AdultsModes.resolve(snapshot, nowMs)
        // STATE gets no face on this screen.
        return if (resolved.kiosk == Kiosk.STATE) Resolved.NONE else resolved
    }

    /**
     * Enters lock task when [KioskPin] says the shown kiosk should be pinned,
     * given whether this package may use lock task and the current lock-task state.
     */
    private fun pinToScreen() {
        try {
            // Without an ActivityManager the screen is not pinned.
            val manager = getSystemService(ActivityManager::class.java) ?: return
            val permitted = deviceOwnerManager.isLockTaskPermitted(packageName)
            if (KioskPin.shouldPin(shownKiosk, permitted, manager.lockTaskModeState)) {
                startLockTask()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Could not enter lock task", e)
        }
    }

    /**
     * Asks the engine's kiosk gate to re-assert, leaves lock task if it is
     * active, then finishes. Skipped while finishing, destroyed or during a teardown.
     */
    internal fun releaseAndFinish() {
        if (isFinishing || isDestroyed || EngineHooks.teardown.inProgress()) return
        try {
            // Each step has its own try, so a failing kiosk gate does not stop leaving lock task
            // or finishing.
            EngineHooks.kiosk?.assertNow()
        } catch (e: Exception) {
            Log.e(TAG, "Could not take the ended kiosk down", e)
        }
        try {
            val manager = getSystemService(ActivityManager::class.java)
            // stopLockTask is only called while lock task is active.
            if (manager != null && manager.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE) {
                stopLockTask()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Could not leave the lock task", e)
        }
        finish()
    }

    /**
     * Records the kiosk the resolved face shows, reports it to [KioskScreen],
     * pins the screen when resumed and shows over the keyguard only for Strict.
     */
    internal fun onKioskShown(kiosk: Kiosk) {
        shownKiosk = kiosk
        KioskScreen.onShown(kiosk)
        // Lock task can only be entered from the foreground. When not resumed, onResume pins with
        // the recorded kiosk instead.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            pinToScreen()
        }
        // This replaces the keyguard setting chosen in onCreate once a real face is known.
        setShowWhenLocked(kiosk == Kiosk.STRICT)
    }

    internal fun launchAllowed(tile: AppTile) {
        try {
            // Only apps permitted under lock task are launched.
            if (!deviceOwnerManager.isLockTaskPermitted(tile.packageName)) {
                Log.w(TAG, "${tile.packageName} is not lock-task permitted - not launching")
                return
            }

            // A tile with a deep link opens it in its package; others open by package.
            val intent = tile.deepLink
                ?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)).setPackage(tile.packageName) }
                ?: packageManager.getLaunchIntentForPackage(tile.packageName)
                ?: return
            // The launched app opens in its own task, and that task is allowed into lock task. The
            // permission check above keeps this to packages that may use lock task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val options = ActivityOptions.makeBasic().setLockTaskEnabled(true).toBundle()
            startActivity(intent, options)
        } catch (e: Exception) {
            Log.e(TAG, "Could not launch ${tile.packageName}", e)
        }
    }

    /** Ends the live session through the engine. */
    internal fun endSession() {
        // lifecycleScope is cancelled when the activity is destroyed, so an end still running at
        // that point is cut short.
        lifecycleScope.launch {
            try {
                sessions.end()
            } catch (e: Exception) {
                Log.e(TAG, "Could not end the session", e)
            }
        }
    }

    private fun isStrictSessionOpen(): Boolean {
        return try {
            // All three must hold. A Strict session with zero or less time remaining counts as
            // closed.
            EngineHooks.enforcing() &&
                sessionStore.type == SESSION_TYPE_STRICT &&
                sessionStore.remainingMs(EngineHooks.nowMs()) > 0
        } catch (e: Exception) {
            // An unreadable store counts as no open session.
            Log.e(TAG, "Could not read the open session", e)
            false
        }
    }

    private fun homeIntent(): Intent =
        Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_HOME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * NONE, STATE and any other kiosk share the study palette.
     */
    private fun paletteFor(kiosk: Kiosk): ModePalette = when (kiosk) {
        Kiosk.SLEEP -> ModePalettes.sleep
        Kiosk.STRICT -> ModePalettes.strict
        else -> ModePalettes.study
    }

    private companion object {
        const val TAG = "AdultsLockScreen"
        const val MILLIS_PER_SECOND = 1_000L
        // Session type stored for a Strict session.
        const val SESSION_TYPE_STRICT = "strict"
    }
}

private const val MINUTE_MS = 60_000L
private const val TICK_MS = 1_000L

// The current time, refreshed once a second for as long as the caller stays composed.
@Composable
internal fun rememberSecondTicker(): Long {
    // Seeded with the real time so the first frame never shows a zero clock.
    var now by remember { mutableLongStateOf(EngineHooks.nowMs()) }
    // Started once per composition and cancelled when the caller leaves it, which ends the loop.
    LaunchedEffect(Unit) {
        while (true) {
            now = EngineHooks.nowMs()
            delay(TICK_MS)
        }
    }
    return now
}

@Composable
internal fun LockScreenFace(
    desired: Resolved,
    snapshot: EnforcementSnapshot,
    nowMs: Long,
    sessionDurationMs: Long,
    onLaunch: (AppTile) -> Unit,
    onEndSession: () -> Unit,
) {
    // Any kiosk other than sleep or strict uses the study palette.
    val palette = when (desired.kiosk) {
        Kiosk.SLEEP -> ModePalettes.sleep
        Kiosk.STRICT -> ModePalettes.strict
        else -> ModePalettes.study
    }
    val zone = snapshot.modeSettings.timeZoneId
    // May be null; then the end line, countdown fraction and sleep fraction are all absent too.
    val endsAt = AdultsModes.endsAtMs(snapshot, nowMs)
    val endsLine = endsAt?.let { stringResource(R.string.lock_ends_at, KioskClocks.clock(it, zone)) }
    val brand = stringResource(R.string.brand_word)
    // A study lock is titled after the open session, then after the resolved label; everything else
    // falls back to the kiosk's own title.
    val title = snapshot.session
        ?.takeIf { desired.kiosk == Kiosk.STUDY && it.isOpen(nowMs) }
        ?.modeName
        ?: desired.label?.takeIf { desired.kiosk == Kiosk.STUDY }
        ?: stringResource(titleFor(desired.kiosk))

    LockScreenScaffold(
        brand,
        title,
        palette = palette,
        top = {},
        hero = {
            when (desired.kiosk) {
                Kiosk.SLEEP -> SleepClockCard(
                    KioskClocks.clock(nowMs, zone),
                    endsLine,
                    palette,
                    sleepFraction(snapshot, endsAt, nowMs),
                )
                Kiosk.STRICT, Kiosk.STUDY -> CountdownCard(
                    stringResource(R.string.lock_remaining),
                    KioskClocks.countdown(endsAt, nowMs),
                    endsLine,
                    palette,
                    servedFraction(endsAt, nowMs, sessionDurationMs),
                )
                else -> {}
            }
        },
        content = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(Spacing.md),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                when (desired.kiosk) {
                    Kiosk.SLEEP -> {
                        AllowedAppsGrid(
                            stringResource(R.string.sleep_allowed_during_sleep),
                            rememberAppTiles(desired.allowed ?: emptySet()),
                            palette,
                            onLaunch,
                            onRemove = removeFromRun(snapshot, nowMs),
                        )
                    }
                    Kiosk.STRICT -> {
                        StatusRow(stringResource(R.string.strict_calls_rejected), palette)
                        StatusRow(stringResource(R.string.strict_total_silence), palette)
                    }
                    Kiosk.STUDY -> {
                        AllowedAppsGrid(
                            stringResource(R.string.study_allowed_apps),
                            rememberAppTiles(desired.allowed ?: emptySet()),
                            palette,
                            onLaunch,
                            onRemove = removeFromRun(snapshot, nowMs),
                        )
                        // Only a voluntary session that is still open can be ended from here.
                        val session = snapshot.session?.takeIf { it.isOpen(nowMs) }
                        // Mandatory sessions get no end button.
                        if (session != null && !session.mandatory) {
                            EndSessionButton(stringResource(R.string.session_end), palette, onEndSession)
                        }
                    }
                    else -> {}
                }
                // The clock and day are shown under every kiosk, including ones without a hero
                // card.
                KioskClock(KioskClocks.clock(nowMs, zone), KioskClocks.day(nowMs, zone), palette)
            }
        },
    )
}

private fun titleFor(kiosk: Kiosk): Int = when (kiosk) {
    Kiosk.SLEEP -> R.string.mode_sleep_title
    Kiosk.STRICT -> R.string.strict_screen_title
    else -> R.string.mode_study_title
}

private fun servedFraction(endsAtMs: Long?, nowMs: Long, totalMs: Long): Float? {
    // A missing end time or a non-positive total yields no progress at all, which also keeps the
    // division below from using zero.
    if (endsAtMs == null || totalMs <= 0L) return null
    // Remaining time is clamped to [0, totalMs], so the result stays within 0..1 even past the end
    // or before the start. For example, a 30-minute session with 10 minutes left gives 1 - 10/30 ≈
    // 0.67.
    return 1f - (endsAtMs - nowMs).coerceIn(0L, totalMs).toFloat() / totalMs
}

private fun sleepFraction(snapshot: EnforcementSnapshot, endsAtMs: Long?, nowMs: Long): Float? {
    if (endsAtMs == null) return null
    val settings = snapshot.modeSettings
    // Length of the sleep window in minutes, wrapping past midnight (1440 minutes per day).
    val windowMin = Math.floorMod(settings.sleepEndMin - settings.sleepStartMin, DailyWindow.MINUTES_PER_DAY)
    // Equal start and end minutes wrap to 0, so no fraction is shown instead of dividing by zero.
    if (windowMin <= 0) return null
    val windowMs = windowMin * MINUTE_MS
    // For example, a 22:00 to 07:00 window is floorMod(420 - 1320, 1440) = 540 minutes; with 3
    // hours left this gives 1 - 180/540 ≈ 0.67.
    return 1f - (endsAtMs - nowMs).coerceIn(0L, windowMs).toFloat() / windowMs
}

// Removes a tile's app from the current run, never this app itself; null when no run is active.
@Composable
private fun removeFromRun(snapshot: EnforcementSnapshot, nowMs: Long): ((AppTile) -> Unit)? {
    val ownPackage = LocalContext.current.packageName
    val runKey = AdultsModes.runKey(snapshot, nowMs) ?: return null
    // Keyed on package and run key, so the same callback is reused until the run changes, and
    // removals always target the run captured here.
    return remember(ownPackage, runKey) {
        { tile: AppTile ->
            if (tile.packageName != ownPackage) {
                RunNarrowing.remove(runKey, tile.packageName)
            }
        }
    }
}
