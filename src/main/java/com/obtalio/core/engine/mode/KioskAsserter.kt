/*
 * Carries out the mode the engine wants. It asks the mode source for a verdict on the current
 * snapshot, then either withdraws lock task or grants it to the kiosk's apps and starts the lock
 * screen activity. KioskScreen and the system's lock-task state decide whether a new launch is
 * needed.
 */
package com.obtalio.core.engine.mode

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.util.Log
import com.obtalio.core.engine.policy.DeviceOwnerManager
import com.obtalio.core.engine.spi.EngineHooks

/**
 * Makes the phone match the mode it should be in: while a mode holds the phone, lock task is
 * granted to its apps and the lock screen is brought up unless it shows or the phone is pinned
 * already; otherwise lock task is withdrawn.
 */
class KioskAsserter(
    private val context: Context,
    private val owner: DeviceOwnerManager,
    private val controller: KioskController,
) {
    /** Asserts the mode of the current snapshot now. */
    fun assertNow() {
        // Before the first snapshot nothing is known; what holds the phone stays as it is.
        if (!owner.isDeviceOwner() || !EngineHooks.snapshotLoaded()) return
        val resolved = desired()
        // The lock screen has no face for the lifecycle kiosk.
        if (resolved.kiosk == Kiosk.NONE || resolved.kiosk == Kiosk.STATE) {
            controller.release()
            return
        }
        // Granting first puts the allowed set in place before the lock screen is launched.
        controller.hold(resolved)
        val pinned = context.getSystemService(ActivityManager::class.java)
            ?.lockTaskModeState?.let { it != ActivityManager.LOCK_TASK_MODE_NONE } == true
        // No launch while the lock screen already shows a kiosk or some task is pinned, so a
        // repeated assert leaves the current screen alone.
        if (KioskScreen.shown == Kiosk.NONE && !pinned) {
            try {
                context.startActivity(
                    Intent().setClassName(context, LOCK_SCREEN).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            } catch (e: Exception) {
                // A failed launch is only logged; the grants stay in place.
                Log.e(TAG, "Could not bring up the lock screen", e)
            }
        }
    }

    /** The mode source's verdict, or none while not enforcing or tearing down. */
    private fun desired(): Resolved {
        val modes = EngineHooks.modes
        // Missing modes, enforcement off, or a teardown in progress all resolve to nothing, which
        // releases lock task.
        if (modes == null || !EngineHooks.enforcing() || EngineHooks.teardown.inProgress()) {
            return Resolved.NONE
        }
        return modes.resolve(EngineHooks.snapshot(), EngineHooks.nowMs())
    }

    private companion object {
        const val TAG = "EngineKiosk"
        const val LOCK_SCREEN = "com.obtalio.adults.ui.lock.LockScreenActivity"
    }
}
