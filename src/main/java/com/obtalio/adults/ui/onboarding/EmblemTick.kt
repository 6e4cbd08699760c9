package com.obtalio.adults.ui.onboarding

import androidx.compose.ui.geometry.Offset

/**
 * One tick mark as a line segment; major marks which style applies.
 */
private class EmblemTick(
    val start: Offset,
    val end: Offset,
    val major: Boolean,
)
