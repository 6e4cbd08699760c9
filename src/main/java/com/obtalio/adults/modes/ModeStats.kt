package com.obtalio.adults.modes

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object ModeStats {
    const val WEEK_DAYS = 7L
    const val MONTH_DAYS = 30L

    /**
     * The day a run is filed under. A sleep run is attributed to the day it ENDED
     * (the morning you woke), so an 11pm→7am night counts for the day you woke in
     * rather than being split across two days. Other runs file under their start.
     */
    fun dayOf(
        run: ModeRun,
        zone: ZoneId,
    ): LocalDate {
        val anchor = if (run.kind == ModeKind.SLEEP) run.endMs else run.startMs
        return Instant.ofEpochMilli(anchor).atZone(zone).toLocalDate()
    }

    /**
     * The three windows are today, the last 7 days and the last 30 days, each ending today.
     */
    fun report(
        runs: List<ModeRun>,
        zone: ZoneId,
        today: LocalDate,
    ): ModeReport =
        ModeReport(
            totals(runs, zone, today, 1),
            totals(runs, zone, today, WEEK_DAYS),
            totals(runs, zone, today, MONTH_DAYS),
        )

    private fun totals(
        runs: List<ModeRun>,
        zone: ZoneId,
        today: LocalDate,
        days: Long,
    ): ModeTotals {
        // The window is inclusive, so 7 days spans today minus 6 through today.
        val oldest = today.minusDays(days - 1)
        val inWindow =
            runs.filter {
                val d = dayOf(it, zone)
                // Runs filed after today are excluded as well.
                !d.isBefore(oldest) && !d.isAfter(today)
            }
        // Custom runs fall under none of the three totals.
        fun minutesOf(kind: ModeKind): Int = inWindow.filter { it.kind == kind }.sumOf { it.minutes }
        return ModeTotals(minutesOf(ModeKind.SLEEP), minutesOf(ModeKind.STUDY), minutesOf(ModeKind.STRICT))
    }
}
