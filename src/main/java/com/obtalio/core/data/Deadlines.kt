/*
 * Turns a server deadline into a countdown anchored to this boot, and reads the time left or the
 * end instant back from that anchor or from a wall-clock fallback.
 */
package com.obtalio.core.data

import android.os.SystemClock

/**
 * Deadlines that survive a changed wall clock. A deadline is stored as the time left at an
 * elapsedRealtime anchor, with the boot count that anchor was taken under; on that same boot the
 * time left counts down with elapsedRealtime, which no clock change moves. After a reboot the
 * anchor means nothing, and the server's wall deadline stands in.
 */
object Deadlines {

    /** [remainingMs] left at the elapsedRealtime reading [anchorElapsed]. */
    data class Anchor(val remainingMs: Long, val anchorElapsed: Long)

    /** The time left until [untilMs] at [serverNow], anchored at this moment; never negative. */
    fun anchorFor(untilMs: Long, serverNow: Long): Anchor =
        Anchor((untilMs - serverNow).coerceAtLeast(0L), SystemClock.elapsedRealtime())

    /**
     * The time left, never negative. On the boot of the anchor it is [remaining] less the
     * elapsedRealtime gone since [anchorElapsed]; otherwise (another boot, or no anchor) the time
     * from [nowMs] to [fallbackEndsAt]. With neither, Long.MAX_VALUE: no known end.
     *
     * [nowMs] is "now" on the clock the answer is read against (the engine's trusted clock),
     * the same clock as [fallbackEndsAt].
     */
    fun remainingMs(
        remaining: Long?,
        anchorElapsed: Long?,
        anchorBoot: Int?,
        fallbackEndsAt: Long?,
        bootCount: Int,
        nowMs: Long,
    ): Long {
        /**
         * All three anchor values must be present and the boot must match. A null anchorBoot never
         * equals bootCount, so it falls through.
         */
        if (remaining != null && anchorElapsed != null && anchorBoot == bootCount) {
            // With 60,000 ms left at elapsed 10,000, an elapsed reading of 25,000 leaves 60,000 −
            // 15,000 = 45,000 ms.
            return (remaining - (SystemClock.elapsedRealtime() - anchorElapsed)).coerceAtLeast(0L)
        }
        /**
         * A past fallback gives 0, and no fallback gives the no-end marker.
         */
        return fallbackEndsAt?.let { (it - nowMs).coerceAtLeast(0L) } ?: Long.MAX_VALUE
    }

    /** The deadline as an instant on [nowMs]'s clock (see [remainingMs]); null when it has no end. */
    fun instantOrNull(
        remaining: Long?,
        anchorElapsed: Long?,
        anchorBoot: Int?,
        fallbackEndsAt: Long?,
        bootCount: Int,
        nowMs: Long,
    ): Long? {
        val left = remainingMs(remaining, anchorElapsed, anchorBoot, fallbackEndsAt, bootCount, nowMs)
        // Long.MAX_VALUE marks no end, so it maps to null instead of overflowing nowMs + left.
        return if (left == Long.MAX_VALUE) null else nowMs + left
    }
}
