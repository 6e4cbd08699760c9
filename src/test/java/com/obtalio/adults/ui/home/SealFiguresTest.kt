/*
 * Checks SealFigures' day counts and period fraction against a fixed "now" and a 24-hour day in
 * milliseconds.
 */
package com.obtalio.adults.ui.home

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SealFiguresTest {
    private val day = 86_400_000L
    private val now = 1_750_000_000_000L

    @Test
    fun daysLeftRoundsUpFromTheInstantElseTakesTheServedCount() {
        // Two days plus 1 ms rounds up to 3; an end half a day past gives 0 rather than a negative
        // count; a null end falls back to the served count of 9.
        assertEquals(3, SealFigures.daysLeft(now + 2 * day + 1, 9, now))
        assertEquals(0, SealFigures.daysLeft(now - day / 2, 9, now))
        assertEquals(9, SealFigures.daysLeft(null, 9, now))
    }

    @Test
    fun periodFractionIsThePassedShareAndFullForLifetime() {
        // One day gone out of a four-day period is 0.25.
        assertEquals(0.25f, SealFigures.periodFraction(now - day, now + 3 * day, now, false)!!, 1e-6f)
        // A period that has already ended is capped at a full 1.
        assertEquals(1f, SealFigures.periodFraction(now - day, now - 1, now, false)!!, 0f)
        assertEquals(1f, SealFigures.periodFraction(null, null, now, true)!!, 0f)
        // Without a start and without lifetime there is no fraction at all.
        assertNull(SealFigures.periodFraction(null, now, now, false))
    }

    @Test
    fun daysProtectedCountsCalendarDaysInTheZone() {
        // 2025-06-15 23:30 and 2025-06-16 00:30 in Riyadh (UTC+3): one calendar day apart.
        val lateEvening = 1_750_019_400_000L
        assertEquals(1, SealFigures.daysProtected(lateEvening, lateEvening + 3_600_000L, "Asia/Riyadh"))
        // In UTC both instants fall on the same calendar day, so the count is 0.
        assertEquals(0, SealFigures.daysProtected(lateEvening, lateEvening + 3_600_000L, "UTC"))
        assertNull(SealFigures.daysProtected(null, now, "UTC"))
    }
}
