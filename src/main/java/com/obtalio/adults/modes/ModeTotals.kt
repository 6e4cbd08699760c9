package com.obtalio.adults.modes

/** Total minutes in each run kind over a window. */
data class ModeTotals(
    val sleepMinutes: Int,
    val studyMinutes: Int,
    val strictMinutes: Int,
) {
    companion object {
        /**
         * Totals for a window with no runs.
         */
        val ZERO = ModeTotals(0, 0, 0)
    }
}
