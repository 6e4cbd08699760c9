/*
 * Checks Deadlines' countdowns: on the boot where a deadline was anchored, time is measured from
 * elapsed time; on any other boot, the server end minus "now" is used instead.
 */
package com.obtalio.core.data

import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeadlinesTest {

    @Test
    fun onTheAnchorsBootTheCountdownIgnoresTheClockAndAfterARebootTheServerEndStandsIn() {
        // An end of 70_000 at a server time of 10_000 leaves 60_000 ms, anchored at the current
        // elapsed time.
        val anchor = Deadlines.anchorFor(untilMs = 70_000L, serverNow = 10_000L)
        // Robolectric moves its clock forward 15 s here.
        SystemClock.sleep(15_000L)
        // Same boot: 60 s less the 15 s gone, whatever "now" reads.
        assertEquals(45_000L, Deadlines.remainingMs(anchor.remainingMs, anchor.anchorElapsed, 3, 70_000L, 3, 999_000L))
        // The instant is the given now, 1_000_000, plus the 45_000 still left.
        assertEquals(1_045_000L, Deadlines.instantOrNull(anchor.remainingMs, anchor.anchorElapsed, 3, 70_000L, 3, 1_000_000L))
        // Another boot: the wall end from now, never negative.
        assertEquals(20_000L, Deadlines.remainingMs(anchor.remainingMs, anchor.anchorElapsed, 3, 70_000L, 4, 50_000L))
        // An end already passed gives 0.
        assertEquals(0L, Deadlines.remainingMs(anchor.remainingMs, anchor.anchorElapsed, 3, 70_000L, 4, 90_000L))
        // No anchor and no end: open-ended.
        assertNull(Deadlines.instantOrNull(null, null, null, null, 4, 50_000L))
    }
}
