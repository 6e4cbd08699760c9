/*
 * Checks KioskPin.shouldPin over each kiosk kind, the permit flag and the current lock-task mode.
 */
package com.obtalio.adults.ui.lock

import android.app.ActivityManager
import com.obtalio.core.engine.mode.Kiosk
import org.junit.Assert.assertEquals
import org.junit.Test

class KioskPinTest {
    @Test
    fun pinsOnlyAShownModeKioskWithThePermitWhileUnpinned() {
        val none = ActivityManager.LOCK_TASK_MODE_NONE
        val pinned = ActivityManager.LOCK_TASK_MODE_LOCKED
        // Only SLEEP, STUDY and STRICT pin; NONE and STATE never do; even STRICT does not pin
        // without the permit or while already in LOCK_TASK_MODE_LOCKED.
        assertEquals(
            listOf(true, true, true, false, false, false, false),
            listOf(
                KioskPin.shouldPin(Kiosk.SLEEP, true, none),
                KioskPin.shouldPin(Kiosk.STUDY, true, none),
                KioskPin.shouldPin(Kiosk.STRICT, true, none),
                KioskPin.shouldPin(Kiosk.NONE, true, none),
                KioskPin.shouldPin(Kiosk.STATE, true, none),
                KioskPin.shouldPin(Kiosk.STRICT, false, none),
                KioskPin.shouldPin(Kiosk.STRICT, true, pinned),
            ),
        )
    }
}
