package com.obtalio.adults.ui.onboarding

import androidx.compose.ui.graphics.Color

/**
 * One colour per emblem stroke, so each part can be tinted separately.
 */
private class EmblemInk(
    val rim: Color,
    val majorTick: Color,
    val minorTick: Color,
    val ring: Color,
    val dashed: Color,
)
