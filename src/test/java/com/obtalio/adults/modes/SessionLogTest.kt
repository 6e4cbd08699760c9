/*
 * Tests SessionLog. fromSession turns server session fields into a SessionEntry. build merges
 * those entries with local mode runs into one newest-first log that starts from a given first day.
 */
package com.obtalio.adults.modes

import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SessionLogTest {

    @Test
    fun aSessionReadsItsKindItsEndingAndAStartFromItsScheduledEnd() {
        // 600 and NOW are the same in every case. The first case shows that 600 counts as seconds:
        // when start is null, the start is the scheduled end minus 600_000, so 10_000_000 gives
        // 9_400_000.
        fun entry(type: String, name: String?, start: Long?, ends: Long?, ended: Long?, reason: String?) =
            SessionLog.fromSession(type, name, start, ends, 600, ended, reason, NOW)
        assertEquals(
            SessionEntry(ModeKind.STRICT, null, 9_400_000L, 9_900_000L, SessionEnd.COMPLETED),
            entry("strict", null, null, 10_000_000L, 9_900_000L, "completed"),
        )
        // A study session with a name reads as a custom mode. With no scheduled end and no ended
        // time it is running, and its end is NOW.
        assertEquals(SessionEntry(ModeKind.CUSTOM, "Reading", 1_000L, NOW, SessionEnd.RUNNING), entry("study", "Reading", 1_000L, null, null, null))
        assertEquals(SessionEnd.EARLY, entry("study", null, 1_000L, 5_000L, 2_000L, "ended_early")?.end)
        assertEquals(SessionEnd.BY_SUPPORT, entry("study", null, 1_000L, 5_000L, 2_000L, "support")?.end)
        // There is no ended time or reason, but the scheduled end lies before NOW, so the session
        // counts as completed.
        assertEquals(SessionEnd.COMPLETED, entry("study", null, 1_000L, 5_000L, null, null)?.end)
        // With no start and no scheduled end there is nothing to derive a start from, so no entry
        // is made.
        assertNull(entry("study", null, null, null, null, null))
    }

    @Test
    fun theLogAddsSleepRunsUnderTheDayTheyEndNewestFirst() {
        val first = LocalDate.of(2024, 1, 15)
        val day = first.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        val hour = 3_600_000L
        // Ends four hours before the first day, so build leaves it out.
        val before = SessionEntry(ModeKind.STUDY, null, day - 5 * hour, day - 4 * hour, SessionEnd.COMPLETED)
        val study = SessionEntry(ModeKind.STUDY, null, day + 9 * hour, day + 10 * hour, SessionEnd.EARLY)
        val runs = listOf(
            ModeRun(ModeKind.SLEEP, day - hour, day + 7 * hour),
            ModeRun(ModeKind.STRICT, day + 12 * hour, day + 13 * hour),
        )
        // Expected: the study entry first, then the sleep run that began an hour before the first
        // day and ended on it. The strict run is not added.
        val log = SessionLog.build(listOf(before, study), runs, ZoneOffset.UTC, first)
        assertEquals(
            listOf(study, SessionEntry(ModeKind.SLEEP, null, day - hour, day + 7 * hour, SessionEnd.COMPLETED)),
            log,
        )
    }

    private companion object {
        const val NOW = 50_000_000L
    }
}
