package com.obtalio.adults.ui.reports

import androidx.annotation.StringRes
import com.obtalio.adults.R

/** Report lookback in days, with its label. */
internal enum class Span(
    val days: Long,
    @param:StringRes val label: Int,
) {
    /**
     * Lookback lengths are in days, e.g. WEEK covers 7.
     */
    TODAY(1, R.string.reports_modes_today),
    WEEK(7, R.string.reports_modes_week),
    MONTH(30, R.string.reports_modes_month),
}
