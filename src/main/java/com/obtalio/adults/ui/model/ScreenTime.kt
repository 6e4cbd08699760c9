package com.obtalio.adults.ui.model

/** Today's screen-time rollup arithmetic, in the same zone as the day ledger. */
object ScreenTime {
    const val MINUTES_PER_DAY = 24 * 60

    private const val MILLIS_PER_MINUTE = 60_000L

    /** Whole minutes elapsed since the local day started, never negative. */
    fun elapsedMinutes(nowMs: Long, startOfDayMs: Long): Int =
        ((nowMs - startOfDayMs).coerceAtLeast(0) / MILLIS_PER_MINUTE).toInt()
            .coerceAtMost(MINUTES_PER_DAY)

    /**
     * Foreground time since the local day started, capped at the minutes elapsed
     * so far today.
     */
    fun todayMinutes(ledger: Map<String, Long>, nowMs: Long, startOfDayMs: Long): Int {
        val total = ledger.values.sumOf { it.coerceAtLeast(0L) }
        // Per-app totals can sum past the clock; at 09:30 a 700-minute sum reports 570.
        return capped(
            minutes = (total / MILLIS_PER_MINUTE).coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
            capMinutes = elapsedMinutes(nowMs, startOfDayMs),
        )
    }

    /**
     * The cap is raised to zero first because coerceIn throws when its upper bound is below its
     * lower one.
     */
    fun capped(minutes: Int, capMinutes: Int): Int = minutes.coerceIn(0, capMinutes.coerceAtLeast(0))
}
