package com.obtalio.adults.ui.model

/** Today's app-open counts, cleaned of our own noise. */
object TodayOpens {

    /**
     * Keeps only apps opened at least once that are launchable and are not this
     * app itself. The launcher set is passed in rather than resolved here so the
     * math stays pure.
     */
    fun countable(
        opens: Map<String, Int>,
        launchable: Set<String>,
        self: String,
    ): Map<String, Int> =
        opens.filter { (pkg, count) -> count > 0 && pkg != self && pkg in launchable }

    /** The opens the dashboard headline counts. */
    fun total(opens: Map<String, Int>, launchable: Set<String>, self: String): Int =
        countable(opens, launchable, self).values.sum()
}
