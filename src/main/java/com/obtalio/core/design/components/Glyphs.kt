/*
 * Holds a fixed set of stroked line icons as SVG path data and the composables that draw them
 * alone or on plates, plus lookup and selection of custom-mode glyphs. Each Glyph parses its path
 * once. GlyphIcon scales that path from the 24-unit grid to its canvas and mirrors glyphs that
 * point a direction in right-to-left layouts. GlyphBadge, IconPlate and AppIcon's fallback wrap
 * GlyphIcon in a coloured box. ModeGlyphPicker and modeGlyph translate between MODE_GLYPHS keys
 * and glyphs, with BOOK standing in for any key not in the list.
 */
package com.obtalio.core.design.components

import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.obtalio.core.design.Border
import com.obtalio.core.design.IconSize
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.Shapes
import com.obtalio.core.design.Spacing

/**
 * The app's line glyphs, each one stroked path on a 24-unit grid. [mirrored] glyphs point the
 * other way in right-to-left layouts.
 */
enum class Glyph(private val d: String, val mirrored: Boolean = false) {
    /**
     * Each string uses SVG path-data syntax with coordinates on the 24-unit grid; GlyphIcon only
     * strokes it, so closed shapes are outlined and never filled.
     */
    HOME("M3 11 L12 3 L21 11 M5 9 V21 H19 V9"),
    TOGGLES("M7 7 H17 A5 5 0 0 1 17 17 H7 A5 5 0 0 1 7 7 Z M17 9 A3 3 0 1 1 17 15 A3 3 0 1 1 17 9 Z"),
    LIST("M8 6 H21 M8 12 H21 M8 18 H21 M3 6 H4 M3 12 H4 M3 18 H4"),
    BARS("M5 21 V13 M12 21 V5 M19 21 V9"),
    USER("M12 4 A4 4 0 1 1 12 12 A4 4 0 1 1 12 4 Z M4 21 C4 16 8 14 12 14 C16 14 20 16 20 21"),
    ALERT("M12 3 L22 20 H2 Z M12 10 V14 M12 17 V17.5"),
    SLIDERS("M6 3 V21 M12 3 V21 M18 3 V21 M4 8 H8 M10 15 H14 M16 10 H20"),
    PHONE("M7 2 H17 V22 H7 Z M11 18 H13"),
    PHONE_OFF("M7 2 H17 V22 H7 Z M3 3 L21 21"),
    CARD("M2 5 H22 V19 H2 Z M2 10 H22"),
    PLUS("M12 5 V19 M5 12 H19"),
    MINUS("M5 12 H19"),
    WHATSAPP("M12 3 A9 9 0 1 1 6 19.7 L3 21 L4.3 18 A9 9 0 0 1 12 3 Z M9 9 C9 12 12 15 15 15"),
    EYE("M2 12 C5 6 19 6 22 12 C19 18 5 18 2 12 Z M12 9 A3 3 0 1 1 12 15 A3 3 0 1 1 12 9 Z"),
    FINGERPRINT("M6 18 C5 15 5 13 5 12 A7 7 0 0 1 19 12 C19 14 19 16 18 18 M9 20 C8.5 17 8.5 14 8.5 12 A3.5 3.5 0 0 1 15.5 12 C15.5 14 15 17 14.5 20 M12 12 V20"),
    KEY("M8 8 A4 4 0 1 1 8 16 A4 4 0 1 1 8 8 Z M12 12 H22 M18 12 V16 M21 12 V15"),
    SHIELD("M12 2 L20 5 V11 C20 16 16.5 20 12 22 C7.5 20 4 16 4 11 V5 Z"),
    BELL("M6 17 V11 A6 6 0 0 1 18 11 V17 L20 19 H4 Z M10 21 H14"),
    BELL_OFF("M6 17 V11 A6 6 0 0 1 18 11 V17 L20 19 H4 Z M10 21 H14 M3 3 L21 21"),
    LAPTOP("M5 5 H19 V15 H5 Z M2 19 H22"),
    CHECK("M4 12 L10 18 L20 6"),
    /**
     * Only BACK and CHEVRON set mirrored, so only these two flip under a right-to-left layout.
     */
    BACK("M15 5 L8 12 L15 19", mirrored = true),
    CHEVRON("M9 5 L16 12 L9 19", mirrored = true),
    PENCIL("M4 20 L5 15 L16 4 L20 8 L9 19 Z M14 6 L18 10"),
    LANGUAGE("M4 5 H14 M9 3 V5 M6 5 C7 10 10 13 14 14 M12 5 C11 10 8 13 4 14 M13 21 L17 11 L21 21 M14.5 18 H19.5"),
    MOON("M20 14 A8 8 0 1 1 10 4 A6 6 0 0 0 20 14 Z"),
    LOCK("M5 11 H19 V21 H5 Z M8 11 V7 A4 4 0 0 1 16 7 V11"),
    BOOK("M4 4 H10 A2 2 0 0 1 12 6 V20 A2 2 0 0 0 10 18 H4 Z M20 4 H14 A2 2 0 0 0 12 6 V20 A2 2 0 0 1 14 18 H20 Z"),
    PLAY("M7 4 L19 12 L7 20 Z"),
    CLOCK("M12 3 A9 9 0 1 1 12 21 A9 9 0 1 1 12 3 Z M12 7 V12 L15 14"),
    APP("M4 4 H10 V10 H4 Z M14 4 H20 V10 H14 Z M4 14 H10 V20 H4 Z M14 14 H20 V20 H14 Z"),
    GLOBE("M12 3 A9 9 0 1 1 12 21 A9 9 0 1 1 12 3 Z M3 12 H21 M12 3 C8 7 8 17 12 21 C16 17 16 7 12 3"),
    SEARCH("M10 3 A7 7 0 1 1 10 17 A7 7 0 1 1 10 3 Z M15 15 L21 21"),
    MOSQUE("M4 21 V14 A8 7 0 0 1 20 14 V21 Z M12 7 V3 M10 21 V17 A2 2 0 0 1 14 17 V21"),
    CAR("M3 16 V12 L6 6 H18 L21 12 V16 Z M3 12 H21 M6 16 A2 2 0 1 1 6 20 A2 2 0 1 1 6 16 Z M18 16 A2 2 0 1 1 18 20 A2 2 0 1 1 18 16 Z"),
    /**
     * The semicolon ends the entries so the lazy path property can follow; each entry's path is
     * parsed on its first draw and then reused by every GlyphIcon that draws it.
     */
    ;

    /** The parsed path, built once. */
    internal val path: Path by lazy { PathParser().parsePathString(d).toPath() }
}

/** The size of an app icon in a row. */
val APP_ICON_SIZE: Dp = 40.dp

/** The glyphs a custom mode can wear, keyed by the name the mode stores. */
val MODE_GLYPHS: List<Pair<String, Glyph>> = listOf(
    "book" to Glyph.BOOK,
    "moon" to Glyph.MOON,
    "clock" to Glyph.CLOCK,
    "home" to Glyph.HOME,
    "user" to Glyph.USER,
    "globe" to Glyph.GLOBE,
    "shield" to Glyph.SHIELD,
    "app" to Glyph.APP,
    "mosque" to Glyph.MOSQUE,
    "car" to Glyph.CAR,
)

/** The glyph a custom mode stores under [key]; the book for an unknown key. */
fun modeGlyph(key: String): Glyph = MODE_GLYPHS.firstOrNull { it.first == key }?.second ?: Glyph.BOOK

/** Draws [glyph] at [size] in [tint]; announced as [contentDescription] when one is given. */
@Composable
fun GlyphIcon(
    glyph: Glyph,
    contentDescription: String? = null,
    tint: Color = LocalContentColor.current,
    size: Dp = IconSize.inline,
) {
    // Flipping needs both a mirrored glyph and a right-to-left layout; every other glyph draws the
    // same in both directions.
    val flip = glyph.mirrored && LocalLayoutDirection.current == LayoutDirection.Rtl
    // Without a description the canvas gets no semantics, so screen readers skip it as decoration;
    // with one it is announced as an image.
    val semantics = if (contentDescription == null) Modifier else {
        Modifier.semantics { this.contentDescription = contentDescription; role = Role.Image }
    }
    Canvas(semantics.size(size)) {
        // Grid units to pixels: a 24 dp icon at density 3 is 72 px square, so unit is 3 and the
        // path's 0–24 range fills the canvas.
        val unit = this.size.minDimension / GRID
        // The transforms act on the drawing outermost first: the path is scaled from the grid into
        // the canvas, then, when flip is set, mirrored about the canvas centre so it stays in
        // place.
        withTransform({
            if (flip) scale(-1f, 1f, pivot = center)
            scale(unit, unit, pivot = Offset.Zero)
        }) {
            // The stroke width sits inside the scale, so it is in grid units: 2 of 24, giving a 24
            // dp icon a 2 dp line and a 12 dp icon a 1 dp line.
            drawPath(glyph.path, tint, style = Stroke(width = 2f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
    }
}

/** A glyph on a round plate, for headings. */
@Composable
fun GlyphBadge(
    glyph: Glyph,
    size: Dp = 40.dp,
    containerColor: Color = ObtalioTheme.colors.accentTint,
) {
    Box(Modifier.size(size).background(containerColor, CircleShape), contentAlignment = Alignment.Center) {
        // The glyph is half the badge, so a 40 dp badge holds a 20 dp glyph, always in the accent
        // colour whatever containerColor is.
        GlyphIcon(glyph, tint = ObtalioTheme.colors.accent, size = size / 2)
    }
}

/** A glyph on a rounded plate, the size of a row's leading icon. */
@Composable
fun IconPlate(
    glyph: Glyph,
    modifier: Modifier = Modifier,
    tint: Color = ObtalioTheme.colors.accent,
) {
    // The plate takes the glyph's own tint at PLATE_ALPHA opacity, so one colour gives a faint
    // plate behind a solid glyph.
    Box(
        modifier.size(PLATE_SIZE).background(tint.copy(alpha = PLATE_ALPHA), RoundedCornerShape(Shapes.inner)),
        contentAlignment = Alignment.Center,
    ) {
        GlyphIcon(glyph, tint = tint, size = IconSize.inline)
    }
}

/** An app's icon from its stored PNG; a plate with the app glyph when there is none. */
@Composable
fun AppIcon(
    packageName: String,
    iconPng: ByteArray? = null,
    size: Dp = APP_ICON_SIZE,
) {
    // Decoding runs once per packageName and iconPng pair; a ByteArray key compares by reference,
    // so a new array with the same bytes decodes again.
    val bitmap = remember(packageName, iconPng) {
        // A null array and bytes BitmapFactory cannot decode (it then returns null) both end in
        // the fallback plate.
        iconPng?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.asImageBitmap()
    }
    if (bitmap != null) {
        // Corners scale with the size, 40 dp giving an 8.8 dp radius, the same shape as the
        // fallback plate; the null description leaves the image unannounced.
        Image(bitmap, contentDescription = null, modifier = Modifier.size(size).clip(RoundedCornerShape(size * ICON_CORNER)))
    } else {
        Box(
            Modifier.size(size).clip(RoundedCornerShape(size * ICON_CORNER))
                .background(ObtalioTheme.colors.accentTint),
            contentAlignment = Alignment.Center,
        ) {
            // The fallback glyph is half the icon size, in the soft text colour rather than the
            // accent.
            GlyphIcon(Glyph.APP, tint = ObtalioTheme.colors.textSoft, size = size / 2)
        }
    }
}

/** The custom-mode glyphs to choose from; the chosen one is ringed in the accent. */
@Composable
fun ModeGlyphPicker(
    selected: String,
    onSelected: (String) -> Unit,
) {
    // Cells follow MODE_GLYPHS order and wrap to a new line when the width runs out.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(Spacing.sm), verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        MODE_GLYPHS.forEach { (key, glyph) ->
            val chosen = key == selected
            // Each cell is a radio-style selectable that reports its key on tap; the ring moves
            // only when the caller passes that key back as selected. The key string itself is the
            // spoken description.
            Box(
                Modifier.size(PICKER_CELL)
                    .clip(CircleShape)
                    .background(if (chosen) ObtalioTheme.colors.accentTint else Color.Transparent)
                    .border(
                        if (chosen) Border.focus else Border.hairline,
                        if (chosen) ObtalioTheme.colors.accent else ObtalioTheme.colors.line,
                        CircleShape,
                    )
                    .selectable(selected = chosen, role = Role.RadioButton) { onSelected(key) }
                    .semantics { contentDescription = key },
                contentAlignment = Alignment.Center,
            ) {
                // The glyph takes the accent when chosen and the soft text colour otherwise,
                // matching the cell's ring.
                GlyphIcon(glyph, tint = if (chosen) ObtalioTheme.colors.accent else ObtalioTheme.colors.textSoft)
            }
        }
    }
}

/**
 * Side of the square grid the path data is written in; every glyph is scaled by size divided by
 * this.
 */
private const val GRID = 24f
/**
 * Opacity of an IconPlate's background relative to its tint.
 */
private const val PLATE_ALPHA = 0.12f
/**
 * Corner radius of an app icon as a fraction of its size.
 */
private const val ICON_CORNER = 0.22f
/**
 * Side of an IconPlate, which holds an inline-size glyph centred.
 */
private val PLATE_SIZE = 36.dp
/**
 * Side of each round cell in ModeGlyphPicker.
 */
private val PICKER_CELL = 44.dp
