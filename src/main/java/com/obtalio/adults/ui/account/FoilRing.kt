package com.obtalio.adults.ui.account

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.Stroke

import com.obtalio.core.design.Border
import com.obtalio.core.design.ObtalioTheme

/**
 * The **chromatic foil focus ring**: a circular stroke in the theme's foil gradient,
 * drawn over the modified content.
 */
@Composable
fun Modifier.foilRing(): Modifier {
    val foil = ObtalioTheme.colors.foil
    return drawWithContent {
        // Content is drawn first so the ring is painted on top of it.
        drawContent()
        // Keep the ring inside the layout bounds so it never bleeds into adjacent rows.
        val stroke = Border.focus.toPx()
        // Radius pulls in by half the stroke: in a 48px box with a 4px stroke, radius is 22px and
        // the outer edge sits at 24px.
        drawCircle(
            brush = Brush.linearGradient(foil),
            radius = size.minDimension / 2f - stroke / 2f,
            style = Stroke(width = stroke),
        )
    }
}
