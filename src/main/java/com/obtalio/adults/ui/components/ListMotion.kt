package com.obtalio.adults.ui.components

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset

import com.obtalio.core.design.Motion

/**
 * Item motion for live lists and grids: rows fade in and out, and the remaining rows
 * animate into their new places.
 */
private val ITEM_FADE = tween<Float>(durationMillis = 200)
/**
 * Moves take 320 ms while fades take 200 ms, so rows keep sliding after the fade ends.
 */
private val ITEM_PLACEMENT = tween<IntOffset>(durationMillis = 320, easing = Motion.rise)

fun LazyItemScope.listItemMotion(): Modifier =
    Modifier.animateItem(fadeInSpec = ITEM_FADE, placementSpec = ITEM_PLACEMENT, fadeOutSpec = ITEM_FADE)

/**
 * Grid version of listItemMotion with the same specs, so lists and grids move alike.
 */
fun LazyGridItemScope.gridItemMotion(): Modifier =
    Modifier.animateItem(fadeInSpec = ITEM_FADE, placementSpec = ITEM_PLACEMENT, fadeOutSpec = ITEM_FADE)
