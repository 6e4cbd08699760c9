package com.obtalio.adults.ui.lock

import android.app.ActivityManager
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obtalio.adults.sync.AdultsModes
import com.obtalio.adults.sync.SnapshotHolder
import com.obtalio.adults.ui.locale.AppLanguage
import com.obtalio.core.data.locale.AppLocales
import com.obtalio.core.data.prefs.SessionStore
import com.obtalio.core.data.repo.SessionsRepository
import com.obtalio.core.design.ModePalette
import com.obtalio.core.design.ModePalettes
import com.obtalio.core.design.ObtalioAccent
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.engine.mode.Kiosk
import com.obtalio.core.engine.mode.KioskScreen
import com.obtalio.core.engine.mode.Resolved
import com.obtalio.core.engine.model.EnforcementSnapshot
import com.obtalio.core.engine.policy.DeviceOwnerManager
import com.obtalio.core.engine.session.SessionEngine
import com.obtalio.core.engine.spi.EngineHooks
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * The kiosk screen. It owns lock task, shows the lock face for whatever
 * [SnapshotHolder] hands it, and launches the allowed apps from inside itself.
 */
@AndroidEntryPoint
class LockScreenActivity : ComponentActivity() {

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
                val openMillis = openSession?.durationSec?.times(MILLIS_PER_SECOND) ?: 0L
                LockScreenFace(
                    resolved,
                    snapshot,
                    nowMs,
                    openMillis,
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
