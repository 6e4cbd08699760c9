/*
 * Checks the three window kinds in one fixed zone: daily times of day, the sleep switch over them,
 * and weekly runs tied to the day they start on. Instants come from at, which takes a local day,
 * hour and minute.
 */
package com.obtalio.core.engine.mode

import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WindowsTest {
    private val zone = "Asia/Dubai"

    /** 2024-06-03 is a Monday. */
    private fun at(day: Int, hour: Int, minute: Int = 0): Long =
        LocalDateTime.of(2024, 6, day, hour, minute).atZone(ZoneId.of(zone)).toInstant().toEpochMilli()

    @Test
    fun aWindowPastMidnightIsOpenUntilItsMorningEnd() {
        val night = DailyWindow(22 * 60, 7 * 60, zone)
        // From 22:00 to midnight is 120 minutes, and 420 more reach 07:00, giving 540.
        assertEquals(540, night.lengthMinutes)
        assertEquals(at(4, 7), night.endsAtMs(at(3, 23)))
        assertEquals(at(4, 7), night.endsAtMs(at(4, 6, 59)))
        // The end minute itself counts as closed. closedAtOrAfter returns a closed instant
        // unchanged and moves an open one to the window's end.
        assertFalse(night.isOpen(at(4, 7)))
        assertFalse(night.isOpen(at(4, 12)))
        assertEquals(at(4, 12), night.closedAtOrAfter(at(4, 12)))
        assertEquals(at(4, 7), night.closedAtOrAfter(at(4, 1)))
    }

    @Test
    fun incompleteOrEmptyWindowsAndDisabledSleepNeverOpen() {
        assertNull(DailyWindow.of(null, 420, zone))
        // Equal start and end would make a window of no length, so of returns null, as it does for
        // a missing or a negative minute.
        assertNull(DailyWindow.of(300, 300, zone))
        assertNull(DailyWindow.of(-1, 300, zone))
        assertTrue(SleepWindow.isOpen(true, 1320, 420, at(3, 23), zone))
        assertEquals(at(4, 7), SleepWindow.endsAtMs(true, 1320, 420, at(3, 23), zone))
        assertFalse(SleepWindow.isOpen(false, 1320, 420, at(3, 23), zone))
        assertNull(SleepWindow.endsAtMs(true, null, 420, at(3, 23), zone))
    }

    @Test
    fun aWeeklyRunBelongsToTheDayItBeganOn() {
        val mondays = WeeklyWindow("m", "Monday nights", 1, 22 * 60, 2 * 60, setOf("a"))
        assertTrue(mondays.isOpen(at(3, 23), zone))
        assertTrue(mondays.isOpen(at(4, 1), zone))
        assertEquals(at(4, 2), mondays.endsAtMs(at(4, 1), zone))
        assertFalse(mondays.isOpen(at(4, 23), zone))
        assertNull(mondays.endsAtMs(at(4, 23), zone))

        val daily = WeeklyWindow("d", "Every night", 127, 21 * 60, 6 * 60, setOf("b"))
        // At Monday 23:00 both windows are open and daily comes first in the list, yet Monday
        // nights is expected, so list order alone does not decide; on Tuesday night only daily is
        // open.
        assertEquals("Monday nights", WeeklyWindow.running(listOf(daily, mondays), at(3, 23), zone)?.name)
        assertEquals("Every night", WeeklyWindow.running(listOf(daily, mondays), at(4, 23), zone)?.name)
    }
}
