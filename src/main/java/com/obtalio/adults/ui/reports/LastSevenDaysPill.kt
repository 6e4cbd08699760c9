/*
 * Holds a reusable composable that draws a SpanPill with the report's last-seven-days label.
 */
package com.obtalio.adults.ui.reports

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.obtalio.adults.R

/**
 * As a composable lambda value, it can be passed directly to any slot parameter.
 */
internal val lastSevenDaysPill: @Composable (() -> Unit) = {
    SpanPill(stringResource(R.string.reports_last7))
}
