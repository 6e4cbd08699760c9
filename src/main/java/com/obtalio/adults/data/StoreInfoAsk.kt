package com.obtalio.adults.data

/**
 * Pure policy for the admin's adults-store info question: is the ask due
 * again?
 *
 * The retry span depends on the status: `found` asks monthly, `missing`
 * weekly, anything else after 10 minutes. No timestamp = due, and a clock
 * that went back since the last ask also makes it due.
 */
object StoreInfoAsk {
    private const val MINUTE_MS = 60_000L

    private const val DAY_MS = 86_400_000L

    private const val UNANSWERED_RETRY_MS = 10 * MINUTE_MS
    private const val FOUND_RETRY_MS = 30 * DAY_MS
    /**
     * For missing, 7 × 86_400_000 = 604_800_000 ms, so an ask at 1_000 is due again from
     * 604_801_000.
     */
    private const val MISSING_RETRY_MS = 7 * DAY_MS

    /** Status values the policy distinguishes. */
    const val FOUND = "found"
    const val MISSING = "missing"

    /**
     * @param status [FOUND], [MISSING], or anything else for unanswered.
     * @param askedAtMs the wall-clock instant of the last ask; 0 = never.
     * @param nowMs the current wall clock.
     */
    fun due(status: String, askedAtMs: Long, nowMs: Long): Boolean {
        val retry = when (status) {
            FOUND -> FOUND_RETRY_MS
            MISSING -> MISSING_RETRY_MS
            else -> UNANSWERED_RETRY_MS
        }
        // A zero timestamp is due whatever the status, and the span test is >=, so exactly one
        // retry span later already counts as due.
        return askedAtMs == 0L ||
            // Clock went back since the last ask: the elapsed span can't be
            // measured, so the ask is due again.
            nowMs < askedAtMs ||
            (nowMs - askedAtMs) >= retry
    }
}
