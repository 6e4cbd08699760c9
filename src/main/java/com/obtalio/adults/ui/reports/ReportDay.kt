package com.obtalio.adults.ui.reports

/** One day's usage summary in the report. */
data class ReportDay(
    val dayKey: String,
    val dayName: String,
    val dateLabel: String,
    val totalMinutes: Int,
    val opens: Int,
    val blockedAttempts: Int,
    /** Apps used that day. */
    val apps: List<ReportApp>,
)
