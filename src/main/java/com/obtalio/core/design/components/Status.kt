/*
 * Small status and summary visuals for membership and sessions: tags and the state chip, usage and
 * session progress bars, a week of selectable day bars, the circular seal dial with its two faces,
 * mode tiles and a select mark. Most are stateless and colour themselves from ObtalioTheme.
 * Fractions from callers are clamped before drawing, so values outside 0 to 1 never overfill a bar
 * or ring. StatStrip is the one with its own state: an Animatable that fades its figures in once,
 * which is skipped when the reduce-motion setting is on.
 */
package com.obtalio.core.design.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.obtalio.core.design.Border
import com.obtalio.core.design.IconSize
import com.obtalio.core.design.LocalReduceMotion
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.Shapes
import com.obtalio.core.design.Spacing

/** The tone of a [StateChip]. */
enum class StateChipTone { PROTECTED, TRIAL, EXPIRING, GRACE }

/** The membership state as one pill, coloured by its [tone]. */
@Composable
fun StateChip(label: String, tone: StateChipTone) {
    val colors = ObtalioTheme.colors
    // The when is exhaustive over the enum, so a new tone will not compile until it is given a
    // colour here.
    val color = when (tone) {
        StateChipTone.PROTECTED -> colors.success
        StateChipTone.TRIAL -> colors.accent
        StateChipTone.EXPIRING -> colors.warning
        StateChipTone.GRACE -> colors.danger
    }
    Tag(label, color)
}

/** A small pill of [text] in [color], with an optional leading [glyph]. */
@Composable
fun Tag(text: String, color: Color, glyph: Glyph? = null) {
    // One colour is used three ways: at 10% alpha for the fill, at 35% for the rim, and at full
    // strength for the text and glyph. A single argument therefore gives a consistent tint.
    Row(
        Modifier.clip(Shapes.pill)
            .background(color.copy(alpha = TAG_ALPHA))
            .border(Border.hairline, color.copy(alpha = TAG_RIM_ALPHA), Shapes.pill)
            .padding(horizontal = Spacing.sm, vertical = Spacing.xxs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
    ) {
        if (glyph != null) GlyphIcon(glyph, tint = color, size = IconSize.small)
        Text(text, color = color, style = MaterialTheme.typography.labelMedium)
    }
}

/** A [Tag] in the quiet text colour. */
@Composable
fun NeutralTag(text: String, glyph: Glyph? = null) {
    Tag(text, ObtalioTheme.colors.textSoft, glyph)
}

/** A thin bar filled to [fraction] in [color]. */
@Composable
fun UsageBar(fraction: Float, color: Color, height: Dp = 4.dp) {
    // The grey track fills the width, and the inner bar takes the clamped fraction of it. A
    // fraction of 0.3 fills 30%, 1.4 fills the whole track, and −0.2 leaves it empty.
    Box(Modifier.fillMaxWidth().height(height).clip(Shapes.pill).background(ObtalioTheme.colors.line)) {
        Box(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).fillMaxHeight().clip(Shapes.pill).background(color))
    }
}

/** One figure of a [StatStrip]; [emphasized] draws the value in the danger colour. */
data class StatItem(val value: String, val label: String, val emphasized: Boolean = false)

/** A card of figures side by side; [animateReveal] fades them in once. */
@Composable
fun StatStrip(stats: List<StatItem>, animateReveal: Boolean = false) {
    val reduceMotion = LocalReduceMotion.current
    /**
     * The start value is fixed on first composition. It is 0 only when a reveal is asked for and
     * reduce motion is off, and 1 otherwise, so under reduce motion the animateTo below has
     * nothing to do.
     */
    val shown = remember { Animatable(if (animateReveal && !reduceMotion) 0f else 1f) }
    /**
     * Keyed on animateReveal, so the effect reruns only when that flag changes; turning the flag
     * off snaps straight to fully visible.
     */
    LaunchedEffect(animateReveal) { if (animateReveal) shown.animateTo(1f, tween(REVEAL_MS)) else shown.snapTo(1f) }
    Row(Modifier.fillMaxWidth().obtalioCard().padding(vertical = Spacing.md).alpha(shown.value)) {
        // Merging descendants makes each figure's value and label read as one item for screen
        // readers.
        stats.forEach { stat ->
            Column(
                Modifier.weight(1f).semantics(mergeDescendants = true) {},
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    stat.value,
                    style = ObtalioTheme.textStyles.numeral,
                    color = if (stat.emphasized) ObtalioTheme.colors.danger else MaterialTheme.colorScheme.onSurface,
                )
                Text(stat.label, style = ObtalioTheme.textStyles.caption, color = ObtalioTheme.colors.textSoft, textAlign = TextAlign.Center)
            }
        }
    }
}

/** One day of [SealWeekBars]: its [label], its height as a [fraction] of the tallest, and what it says. */
data class WeekBar(val label: String, val fraction: Float, val contentDescription: String)

/** A week of bars; tapping one selects it, and the [selected] one is drawn in the accent. */
@Composable
fun SealWeekBars(
    bars: List<WeekBar>,
    selected: Int,
    onSelect: (Int) -> Unit,
    height: Dp,
) {
    Row(Modifier.fillMaxWidth().height(height).selectableGroup(), horizontalArrangement = Arrangement.spacedBy(Spacing.xs)) {
        // Only the bar whose index equals selected is drawn as chosen, so an index outside the
        // list leaves none chosen.
        bars.forEachIndexed { index, bar ->
            val chosen = index == selected
            // Each bar is a tab in one selectable group, and a tap reports its index. The caller's
            // description is attached to the merged bar for screen readers.
            Column(
                Modifier.weight(1f).fillMaxHeight()
                    .selectable(chosen, role = Role.Tab) { onSelect(index) }
                    .semantics(mergeDescendants = true) { contentDescription = bar.contentDescription },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Bottom,
            ) {
                Box(Modifier.weight(1f).width(BAR_WIDTH), contentAlignment = Alignment.BottomCenter) {
                    // The weighted box takes all the height left above the label, and the bar
                    // fills from the bottom. The floor of 0.02 keeps an empty day visible: a
                    // fraction of 0 still draws 2% of that height.
                    Box(
                        Modifier.fillMaxWidth().fillMaxHeight(bar.fraction.coerceIn(MIN_BAR, 1f))
                            .clip(RoundedCornerShape(Shapes.xs))
                            .background(if (chosen) ObtalioTheme.colors.accent else ObtalioTheme.colors.lineStrong),
                    )
                }
                Spacer(Modifier.height(Spacing.xs))
                Text(
                    bar.label,
                    style = ObtalioTheme.textStyles.caption,
                    color = if (chosen) ObtalioTheme.colors.accent else ObtalioTheme.colors.textSoft,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * The seal dial: a ring whose sweep shows the [periodFraction] of the membership period while
 * [protected], in [sweepColor] or the accent; [content] sits in its middle. It reads out as
 * [statusDescription].
 */
@Composable
fun SealDial(
    protected: Boolean,
    periodFraction: Float?,
    statusDescription: String,
    sweepColor: Color?,
    content: @Composable () -> Unit,
) {
    val track = ObtalioTheme.colors.line
    val sweep = sweepColor ?: ObtalioTheme.colors.accent
    Box(
        Modifier.size(DIAL_SIZE).semantics(mergeDescendants = true) {
            // Only a non-empty description is set; otherwise the dial reads whatever its merged
            // content says.
            if (statusDescription.isNotEmpty()) contentDescription = statusDescription
        },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // Strokes are centred on the path, so the arc is inset by half the stroke and shrunk
            // by a full stroke to keep the ring inside the canvas. On the 220dp dial with a 6dp
            // stroke, the path circle is 214dp across and starts 3dp in.
            val stroke = DIAL_STROKE.toPx()
            val inset = stroke / 2f
            val arcSize = Size(size.width - stroke, size.height - stroke)
            // The full track ring is drawn first so that the sweep paints over it.
            drawArc(track, 0f, 360f, false, Offset(inset, inset), arcSize, style = Stroke(stroke))
            if (protected && periodFraction != null) {
                // The sweep starts at −90°, which is twelve o'clock, and runs clockwise. A
                // fraction of 0.25 covers 90° and ends at three o'clock. When not protected, or
                // when the fraction is null, only the track shows.
                drawArc(
                    sweep, -90f, 360f * periodFraction.coerceIn(0f, 1f), false, Offset(inset, inset), arcSize,
                    style = Stroke(stroke, cap = StrokeCap.Round),
                )
            }
        }
        content()
    }
}

/** The dial's face while protection is off: an unfilled, muted mark. */
@Composable
fun SealDormant() {
    KhatamMark(DORMANT_MARK, filled = false, inkColor = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** The dial's face while counting: the [number] over its [word]. */
@Composable
fun SealCount(number: String, word: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(number, style = ObtalioTheme.textStyles.numeralLarge, color = MaterialTheme.colorScheme.onSurface)
        Text(word, style = ObtalioTheme.textStyles.caption, color = ObtalioTheme.colors.textSoft, textAlign = TextAlign.Center)
    }
}

/** A mode's tile on Home: glyph, [title] and [caption]; [locked] greys it out and takes no taps. */
@Composable
fun ModeTile(
    title: String,
    caption: String,
    glyph: Glyph,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    active: Boolean = false,
    locked: Boolean = false,
) {
    // The border marks the active tile in the accent, and a locked tile has its click disabled.
    // The alpha comes last in the chain, so it dims the tile's content rather than what the
    // modifiers before it draw.
    Column(
        modifier.obtalioCard(borderColor = if (active) ObtalioTheme.colors.accent else ObtalioTheme.colors.line)
            .clickable(enabled = !locked, role = Role.Button, onClick = onClick)
            .padding(Spacing.md)
            .alpha(if (locked) LOCKED_ALPHA else 1f),
        verticalArrangement = Arrangement.spacedBy(Spacing.xs),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            GlyphBadge(glyph, size = TILE_PLATE)
            Spacer(Modifier.weight(1f))
            // The lock icon takes precedence, so a locked tile never shows the active dot.
            if (locked) GlyphIcon(Glyph.LOCK, tint = ObtalioTheme.colors.textSoft, size = IconSize.small)
            else if (active) Box(Modifier.size(ACTIVE_DOT).background(ObtalioTheme.colors.accent, CircleShape))
        }
        Text(title, style = ObtalioTheme.textStyles.rowTitle, color = MaterialTheme.colorScheme.onSurface)
        Text(caption, style = ObtalioTheme.textStyles.caption, color = ObtalioTheme.colors.accent)
    }
}

/**
 * The running session: [modeName], the [countdown], when it [endsAt], its [progress] in
 * [progressTint], and an end action when [endLabel] and [onEnd] are both given.
 */
@Composable
fun LiveSessionCard(
    modeName: String,
    countdown: String,
    endsAt: String,
    progressTint: Color,
    progress: Float,
    endLabel: String?,
    onEnd: (() -> Unit)?,
) {
    // The card rim uses the progress tint at half strength, matching the countdown and bar colour.
    ObtalioCard(borderColor = progressTint.copy(alpha = LIVE_RIM_ALPHA)) {
        Text(modeName, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
        Text(countdown, style = ObtalioTheme.textStyles.numeralLarge, color = progressTint)
        Text(endsAt, style = ObtalioTheme.textStyles.caption, color = ObtalioTheme.colors.textSoft)
        Spacer(Modifier.height(Spacing.sm))
        // Progress is clamped, so values outside 0 to 1 draw an empty or a full bar.
        LinearProgressIndicator(
            progress = { progress.coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth(),
            color = progressTint,
            trackColor = ObtalioTheme.colors.line,
        )
        // The end button needs both a label and a handler; with either missing, the card only
        // reports.
        if (endLabel != null && onEnd != null) {
            Spacer(Modifier.height(Spacing.sm))
            GhostButton(endLabel, onEnd, color = ObtalioTheme.colors.danger)
        }
    }
}

/** A round mark: filled with a check when [selected], an empty ring otherwise. */
@Composable
fun SelectMark(selected: Boolean, modifier: Modifier = Modifier, size: Dp = MARK_SIZE) {
    val colors = ObtalioTheme.colors
    Box(
        modifier.size(size)
            .clip(CircleShape)
            .background(if (selected) colors.accentFill else Color.Transparent)
            .border(Border.focus, if (selected) colors.accentFill else colors.lineStrong, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The check scales with the mark: 60% of the default 22dp gives 13.2dp.
        if (selected) GlyphIcon(Glyph.CHECK, tint = colors.onAccentFill, size = size * MARK_GLYPH)
    }
}

/**
 * The alpha constants are fractions of full opacity, and REVEAL_MS is in milliseconds.
 */
private const val TAG_ALPHA = 0.10f
private const val TAG_RIM_ALPHA = 0.35f
private const val REVEAL_MS = 600
private const val MIN_BAR = 0.02f
private const val LOCKED_ALPHA = 0.5f
private const val LIVE_RIM_ALPHA = 0.5f
private const val MARK_GLYPH = 0.6f
private val BAR_WIDTH = 18.dp
private val DIAL_SIZE = 220.dp
private val DIAL_STROKE = 6.dp
private val DORMANT_MARK = 64.dp
private val TILE_PLATE = 36.dp
private val ACTIVE_DOT = 8.dp
private val MARK_SIZE = 22.dp
