package com.obtalio.adults.ui.reports

/**
 * An out-of-range selectedIndex yields a null selected day instead of throwing.
 */
data class ReportsUiState(
    val loading: Boolean = true,
    val days: List<ReportDay> = emptyList(),
    val selectedIndex: Int = 0,
) {
    /** The day whose breakdown is shown below the chart. */
    val selected: ReportDay? get() = days.getOrNull(selectedIndex)

    /** Largest daily total, or 0 when there are no days. */
    val peakMinutes: Int get() = days.maxOfOrNull { it.totalMinutes } ?: 0
}
