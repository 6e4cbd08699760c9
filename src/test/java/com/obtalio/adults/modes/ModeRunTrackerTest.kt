/*
 * Tests ModeRunTracker.step. It takes the open run, the latest ModeObservation and the current
 * time, and returns three things: the run left open, the run just closed, and whether to chime. A
 * run is identified by its kind and key. An observation with no mode closes the open run.
 */
package com.obtalio.adults.modes

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ModeRunTrackerTest {
    /**
     * Key s1, with a planned end at 600_000 ms, ten minutes after the run opens at 0.
     */
    private val study = ModeObservation(ModeKind.STUDY, "s1", plannedEndMs = 600_000L)
    private val idle = ModeObservation(null, null, null)

    @Test
    fun runOpensContinuesAndClosesWithAChime() {
        val opened = ModeRunTracker.step(null, study, 0L)
        assertEquals(OpenRun(ModeKind.STUDY, "s1", 0L, 600_000L), opened.open)
        assertNull(opened.closed)

        val same = ModeRunTracker.step(opened.open, study, 60_000L)
        // The same observation keeps the very same open run object.
        assertSame(opened.open, same.open)

        val ended = ModeRunTracker.step(same.open, idle, 300_000L)
        assertNull(ended.open)
        assertEquals(ModeRun(ModeKind.STUDY, 0L, 300_000L), ended.closed)
        // 0 to 300_000 ms is five minutes.
        assertEquals(5, ended.closed!!.minutes)
        // The run closed before its planned end, and it chimes.
        assertTrue(ended.chime)
    }

    @Test
    fun closeIsCappedAtThePlannedEndAndLateClosesStaySilent() {
        val open = OpenRun(ModeKind.SLEEP, "night", 0L, plannedEndMs = 100_000L)
        val late = ModeRunTracker.step(open, idle, 120_000L)
        // Observed at 120_000, after the planned 100_000, so the close is capped at the plan and
        // makes no chime.
        assertEquals(100_000L, late.closed!!.endMs)
        assertFalse(late.chime)
    }

    @Test
    fun aKeyChangeClosesOneRunAndOpensTheNext() {
        val open = OpenRun(ModeKind.CUSTOM, "a", 0L, null, "Reading")
        val step = ModeRunTracker.step(open, ModeObservation(ModeKind.CUSTOM, "b", null, "Gym"), 90_000L)
        assertEquals("Reading", step.closed!!.name)
        assertEquals(OpenRun(ModeKind.CUSTOM, "b", 90_000L, null, "Gym"), step.open)
    }

    @Test
    fun emptyRunsAreDropped() {
        // The planned end of 40_000 lies before the start of 50_000. The capped run has no length,
        // so nothing is closed.
        val open = OpenRun(ModeKind.STRICT, "x", 50_000L, plannedEndMs = 40_000L)
        val step = ModeRunTracker.step(open, idle, 60_000L)
        assertNull(step.closed)
        assertFalse(step.chime)
    }
}
