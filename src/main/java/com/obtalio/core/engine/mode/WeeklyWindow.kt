/*
 * Applies a day-of-week mask to DailyWindow's run test: a run counts when the day it began has its
 * bit set, and running picks among several windows.
 */
package com.obtalio.core.engine.mode

/**
 * A custom mode that runs on a schedule: daily hours on the days of [dayMask] (bit 0 Monday to
 * bit 6 Sunday; a run past midnight belongs to the day it began), allowing [apps].
 */
data class WeeklyWindow(
    val id: String,
    val name: String,
    val dayMask: Int,
    val startMin: Int,
    val endMin: Int,
    val apps: Set<String>,
) {
    /** Whether the window runs at [nowMs] in [tz]. */
    fun isOpen(nowMs: Long, tz: String): Boolean {
        val day = DailyWindow(startMin, endMin, tz).openedOn(nowMs) ?: return false
        // Example: a Friday 22:00 to 02:00 run checked on Saturday at 01:00 began on Friday (value
        // 5), so bit 4 (16) must be set.
        return dayMask and (1 shl (day.dayOfWeek.value - 1)) != 0
    }

    /** When the run open at [nowMs] ends, or null while the window does not run. */
    fun endsAtMs(nowMs: Long, tz: String): Long? =
        if (isOpen(nowMs, tz)) DailyWindow(startMin, endMin, tz).endsAtMs(nowMs) else null

    /**
     * Ties on end time keep the first window in list order.
     */
    companion object {
        /** Of the windows in [windows] that run at [nowMs], the one that ends first. */
        fun running(windows: List<WeeklyWindow>, nowMs: Long, tz: String): WeeklyWindow? =
            windows.filter { it.isOpen(nowMs, tz) }.minByOrNull { it.endsAtMs(nowMs, tz) ?: Long.MAX_VALUE }
    }
}
