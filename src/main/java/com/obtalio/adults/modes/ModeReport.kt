package com.obtalio.adults.modes

/** The three tallies the console shows next to the modes. */
data class ModeReport(
    val today: ModeTotals,
    val week: ModeTotals,
    val month: ModeTotals,
)
