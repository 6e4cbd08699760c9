package com.obtalio.adults.ui.reports

import com.obtalio.adults.ui.model.AppUi
import com.obtalio.adults.ui.model.ScreenTime
import com.obtalio.core.design.components.visibleAppLabel

/** Row-building for the Screen Time report. */
object ReportRows {
    private const val MILLIS_PER_MINUTE = 60_000L

    /**
     * `packageName -> minutes`. With [liveMillis] the live counters are used; otherwise each
     * package takes the larger of the server figure and the cached one.
     */
    fun minutesByPackage(
        liveMillis: Map<String, Long>?,
        server: Map<String, Int>,
        cached: Map<String, Int>,
    ): Map<String, Int> =
        if (liveMillis != null) {
            // Negative counters clamp to 0 and division truncates, e.g. 119_999 ms gives 1 minute.
            liveMillis.mapValues { (_, ms) -> (ms.coerceAtLeast(0L) / MILLIS_PER_MINUTE).toInt() }
        } else {
            LinkedHashMap<String, Int>(server).apply {
                // Packages only in the cache are added, and the merge never lowers a server
                // figure.
                for ((pkg, min) in cached) put(pkg, maxOf(this[pkg] ?: 0, min))
            }
        }

    /** From [minutesByPackage]: the daily-cap total and ordered rows. */
    data class Day(
        val apps: List<ReportApp>,
        val totalMinutes: Int,
    )

    fun of(
        minutesByPackage: Map<String, Int>,
        dayCap: Int,
        attempts: Map<String, Int>,
        /** Installed apps by package: the local label and icon source. */
        installed: Map<String, AppUi>,
        serverLabels: Map<String, String>,
    ): Day {
        /**
         * Zero or negative minutes are dropped here, so those packages get no row.
         */
        val counted = minutesByPackage.filterValues { it > 0 }
        val capped = counted.mapValues { (_, min) -> ScreenTime.capped(min, dayCap) }
        /**
         * Packages without a visible label get no row, yet their minutes still count toward the
         * total.
         */
        val apps = capped.mapNotNull { (pkg, min) ->
            // Label from the installed app, else the server-supplied name.
            val label = visibleAppLabel(pkg, installed[pkg]?.label, serverLabels[pkg])
                ?: return@mapNotNull null
            ReportApp(pkg, label, installed[pkg]?.iconPng, min, attempts[pkg] ?: 0)
        }.sortedByDescending { it.minutes }
        /**
         * The summed per-app minutes go through ScreenTime.capped again with dayCap.
         */
        return Day(apps, ScreenTime.capped(capped.values.sum(), dayCap))
    }
}
