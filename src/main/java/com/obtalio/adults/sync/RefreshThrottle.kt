package com.obtalio.adults.sync

/**
 * Answers a refresh started within [minGapMs] of the last completed update without running it.
 */
class RefreshThrottle(private val minGapMs: Long = MIN_GAP_MS) {

    /**
     * Null means no window is open, either because nothing has run yet or because the last outcome
     * was not UPDATED.
     */
    private var lastRefreshAtMs: Long? = null

    /**
     * [RefreshOutcome.UPDATED] when a run started now would fall inside the window; `null` when
     * the refresh must really go out. A clock that went backwards never counts as inside.
     */
    fun answerWithoutRunning(nowMs: Long): RefreshOutcome? = lastRefreshAtMs
        ?.takeIf { nowMs - it in 0 until minGapMs }
        ?.let { RefreshOutcome.UPDATED }

    /**
     * Only a completed update opens the window; any other outcome closes it.
     */
    fun record(outcome: RefreshOutcome, nowMs: Long) {
        // With the default gap and an update at 1000, a call at 10999 is answered without running.
        // A call at 11000, or at 900 after the clock went back, runs.
        lastRefreshAtMs = if (outcome == RefreshOutcome.UPDATED) nowMs else null
    }

    companion object {
        /** The default gap between refreshes. */
        const val MIN_GAP_MS = 10_000L
    }
}
