/*
 * Holds the fixed design scale that the components read: spacing steps, corner radii, stroke
 * widths, glyph sizes and one easing curve. Every value is a plain constant, so changing one
 * changes every screen that uses it. The components in this package take their padding, borders
 * and button heights from here instead of using their own numbers.
 */
package com.obtalio.core.design

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The spacing scale shared by every screen. */
object Spacing {
    /**
     * The steps double from 2 to 8 dp and then grow by 4 or 8 dp, giving 2, 4, 8, 12, 16, 24 and
     * 32.
     */
    val xxs: Dp = 2.dp
    val xs: Dp = 4.dp
    val sm: Dp = 8.dp
    val md: Dp = 12.dp
    val lg: Dp = 16.dp
    val xl: Dp = 24.dp
    val xxl: Dp = 32.dp

    /** The horizontal margin of a screen's content. */
    val gutter: Dp = 16.dp

    /** The gap between stacked cards. */
    val cardGap: Dp = 12.dp

    /** The inner padding of a card. */
    val cardPadding: Dp = 16.dp

    /** The gap between the sections of a settings-like screen. */
    val sectionGap: Dp = 24.dp

    /** The horizontal padding of a row inside a grouped list. */
    val rowPaddingHorizontal: Dp = 16.dp

    /** The height of a full button. */
    val buttonHeight: Dp = 48.dp
}

/** Corner radii. */
object Radii {
    val xs: Dp = 6.dp
}

/** Corner radii of the recurring surfaces, and the pill shape. */
object Shapes {
    val xs: Dp = 4.dp

    /** The corner of a card. */
    val card: Dp = 16.dp

    /** The corner of a plate or frame inside a card. */
    val inner: Dp = 12.dp

    /** Fully rounded ends. */
    val pill: Shape = RoundedCornerShape(50)
}

/** Stroke widths. */
object Border {
    /**
     * The focus width also sets the outline of the unfilled Khatam mark and the stroke of the
     * button spinners.
     */
    val hairline: Dp = 1.dp
    val focus: Dp = 2.dp
    val strong: Dp = 3.dp
}

/** Glyph sizes. */
object IconSize {
    /** A glyph set inline with text. */
    val inline: Dp = 20.dp
    val small: Dp = 16.dp
}

/** Motion curves. */
object Motion {
    /** Fast out, long settle: things rise into place. */
    val rise: Easing = CubicBezierEasing(0.2f, 0f, 0f, 1f)
}
