/*
 * Decides whether daily hours are open at an instant and when the open run ends. openedOn does the
 * work: it maps the instant to a local minute in the resolved zone, tests it against the wrapped
 * length, and names the day the run started. isOpen, endsAtMs and closedAtOrAfter build on it.
 */
package com.obtalio.core.engine.mode

import com.obtalio.core.engine.time.TrueZones
import java.time.Instant
import java.time.LocalDate

/**
 * Daily hours from [startMin] to [endMin] (minutes of the day) in [zoneId]. A start after the end
 * runs past midnight: 22:00 to 07:00 is open from 22:00 until 07:00 the next morning.
 */
data class DailyWindow(val startMin: Int, val endMin: Int, val zoneId: String) {

    /** The window's length in minutes, wrapping past midnight. */
    val lengthMinutes: Int get() = Math.floorMod(endMin - startMin, MINUTES_PER_DAY)

    /** Whether the window is open at [nowMs]. */
    fun isOpen(nowMs: Long): Boolean = openedOn(nowMs) != null

    /** When the window open at [nowMs] closes, or null while it is closed. */
    fun endsAtMs(nowMs: Long): Long? = openedOn(nowMs)?.let { day ->
        val zone = TrueZones.resolve(zoneId, nowMs)
        // Adding start plus length to that day's midnight reaches the end even past midnight: 1320
        // + 540 = 1860 minutes is 07:00 the next day.
        day.atStartOfDay().plusMinutes((startMin + lengthMinutes).toLong()).atZone(zone).toInstant().toEpochMilli()
    }

    /** [atMs] itself when the window is closed then, else the moment the window closes. */
    fun closedAtOrAfter(atMs: Long): Long = endsAtMs(atMs) ?: atMs

    /** The local day the run open at [nowMs] began on, or null while the window is closed. */
    internal fun openedOn(nowMs: Long): LocalDate? {
        val local = Instant.ofEpochMilli(nowMs).atZone(TrueZones.resolve(zoneId, nowMs))
        val minute = local.hour * 60 + local.minute
        // The end is exclusive. For 22:00 to 07:00 (length 540), 01:00 gives floorMod(60 - 1320,
        // 1440) = 180, so the window is open; 07:00 gives 540, so it is closed.
        if (Math.floorMod(minute - startMin, MINUTES_PER_DAY) >= lengthMinutes) return null
        // Past midnight, the run began the day before.
        return if (minute < startMin) local.toLocalDate().minusDays(1) else local.toLocalDate()
    }

    companion object {
        const val MINUTES_PER_DAY = 1440

        /** The window from [startMin] to [endMin], or null unless both are minutes of a day and differ. */
        fun of(startMin: Int?, endMin: Int?, zoneId: String): DailyWindow? {
            // Equal ends would give a length of zero and never open, so they are refused.
            if (startMin == null || endMin == null || startMin == endMin) return null
            if (startMin !in 0 until MINUTES_PER_DAY || endMin !in 0 until MINUTES_PER_DAY) return null
            return DailyWindow(startMin, endMin, zoneId)
        }
    }
}
