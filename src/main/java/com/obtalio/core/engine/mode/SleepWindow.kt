package com.obtalio.core.engine.mode

/** The nightly sleep window, judged on the engine clock in the zone it was set in. */
object SleepWindow {

    /** Whether an [enabled] sleep window from [startMin] to [endMin] is open at [nowMs] in [zoneId]. */
    fun isOpen(enabled: Boolean, startMin: Int?, endMin: Int?, nowMs: Long, zoneId: String): Boolean =
        endsAtMs(enabled, startMin, endMin, nowMs, zoneId) != null

    /** When the sleep window open at [nowMs] ends, or null while it is closed or off. */
    fun endsAtMs(enabled: Boolean, startMin: Int?, endMin: Int?, nowMs: Long, zoneId: String): Long? =
        if (!enabled) null else DailyWindow.of(startMin, endMin, zoneId)?.endsAtMs(nowMs)
}
