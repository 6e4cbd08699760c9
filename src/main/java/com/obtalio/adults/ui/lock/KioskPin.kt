package com.obtalio.adults.ui.lock

import android.app.ActivityManager
import com.obtalio.core.engine.mode.Kiosk

/**
 * The single decision of when the kiosk pins the screen: only while a kiosk other than
 * [Kiosk.NONE] or [Kiosk.STATE] is shown, only with the lock-task permit held, and only when the task
 * is not already in lock-task mode.
 */
object KioskPin {
    /**
     * In a LOCKED or PINNED state the task is already held, so pinning again is skipped.
     */
    fun shouldPin(shown: Kiosk, permitted: Boolean, lockTaskModeState: Int): Boolean =
        shown != Kiosk.NONE && shown != Kiosk.STATE && permitted &&
            lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE
}
