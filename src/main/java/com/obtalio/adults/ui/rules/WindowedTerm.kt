package com.obtalio.adults.ui.rules

import com.obtalio.core.engine.mode.DailyWindow

/**
 * Term arithmetic for windowed grants. A term ends after its duration, moved to the
 * close of the daily block window when valid block hours are given.
 */
object WindowedTerm {
    private const val MILLIS_PER_SECOND = 1_000L

    /**
     * Leftover hours or minutes add a whole day, minimum one: 2d 3h gives 3.
     */
    fun wholeDays(days: Int, hours: Int, minutes: Int): Int =
        (days + if (hours > 0 || minutes > 0) 1 else 0).coerceAtLeast(1)

    fun endsAtMs(startMs: Long, seconds: Long, hours: BlockHours?, zoneId: String): Long {
        val durationEnd = startMs + seconds * MILLIS_PER_SECOND
        // Null or invalid block hours keep the plain duration end.
        return hours?.takeIf { it.valid }
            ?.let { DailyWindow(it.startMin, it.endMin, zoneId).closedAtOrAfter(durationEnd) }
            ?: durationEnd
    }
}
