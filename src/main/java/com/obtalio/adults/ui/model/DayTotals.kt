package com.obtalio.adults.ui.model

/** One day's usage figures. */
data class DayTotals(
    val screenMinutes: Int = 0,
    val opens: Int = 0,
    val blockedAttempts: Int = 0,
)
