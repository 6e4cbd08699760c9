/*
 * Tests ModeHistory. It keeps a tone for each mode, a history of finished built-in runs within a
 * 62-day window, and a saved open run that runsSoFar closes at the time it is given.
 */
package com.obtalio.adults.modes

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModeHistoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * One day in milliseconds. now sits at day 100, so every run in the test starts after zero.
     */
    private val day = 86_400_000L

    @Test
    fun tonesAreKeptPerModeAndPerCustomNameAndClearToSilence() {
        val reading = Uri.parse("content://tones/reading")
        // Custom modes are keyed by name as well as kind. Built-in modes pass null for the name.
        ModeHistory.setTone(context, ModeKind.CUSTOM, "Reading", reading)
        ModeHistory.setTone(context, ModeKind.SLEEP, null, Uri.parse("content://tones/sleep"))
        assertEquals(reading, ModeHistory.tone(context, ModeKind.CUSTOM, "Reading"))
        assertNull(ModeHistory.tone(context, ModeKind.CUSTOM, "Gym"))
        assertNull(ModeHistory.tone(context, ModeKind.STUDY))

        // Setting null clears the tone back to none.
        ModeHistory.setTone(context, ModeKind.CUSTOM, "Reading", null)
        assertNull(ModeHistory.tone(context, ModeKind.CUSTOM, "Reading"))
    }

    @Test
    fun historyKeepsBuiltInRunsOfTheLast62DaysPlusTheOpenOne() {
        val now = 100 * day
        val study = ModeRun(ModeKind.STUDY, now - 2 * day, now - day)
        // This run ended 63 days before now, one day outside the 62-day window, so append drops
        // it.
        val stale = ModeRun(ModeKind.SLEEP, now - 70 * day, now - 63 * day)
        ModeHistory.append(context, stale, now)
        // Custom runs are never kept in this history.
        ModeHistory.append(context, ModeRun(ModeKind.CUSTOM, now - 2 * day, now - day, "Gym"), now)
        ModeHistory.append(context, study, now)
        val runs = ModeHistory.runs(context).value
        assertEquals(study, runs.last())
        assertFalse(stale in runs || runs.any { it.kind == ModeKind.CUSTOM })

        // The planned end is still a day away, so runsSoFar closes this open built-in run at now.
        ModeHistory.saveOpenRun(context, OpenRun(ModeKind.STRICT, "s:1", now - 60_000L, now + day))
        assertEquals(ModeRun(ModeKind.STRICT, now - 60_000L, now), ModeHistory.runsSoFar(context, now).last())
        val custom = OpenRun(ModeKind.CUSTOM, "w:1", now - 60_000L, null, "Gym")
        // Saving a second open run replaces the first. Because this one is custom, runsSoFar adds
        // nothing for it.
        ModeHistory.saveOpenRun(context, custom)
        assertEquals(custom, ModeHistory.openRun(context))
        assertEquals(runs, ModeHistory.runsSoFar(context, now))
    }
}
