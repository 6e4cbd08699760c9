package com.obtalio.adults.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.obtalio.core.design.Border
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.components.KhatamMark
import com.obtalio.core.design.components.LatticeBackdrop
import com.obtalio.core.design.components.goldGlow

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * The seal device: a tick dial with a solid and a dashed ring over a fading
 * lattice, with the Khatam mark centred in it. Once [lit] it glows and takes
 * the brand tint.
 *
 * Decorative: clears its own semantics.
 *
 * @param lit whether the seal is lit — switches the tint, the lattice strength,
 *   the glow and the mark's color.
 * @param size the box the device is scaled onto; most dimensions scale with it.
 */
@Composable
fun SealEmblem(
    lit: Boolean,
    modifier: Modifier = Modifier,
    size: Dp = EMBLEM_BOX,
) {
    val ink = emblemInk(lit)
    // Dp divided by Dp gives a plain Float scale, so the default size gives 1f and a 145.dp seal
    // gives 0.5f: a 133.dp dial and a 56.dp mark.
    val unit = size / EMBLEM_BOX
    Box(
        modifier =
            modifier
                .size(size)
                .clearAndSetSemantics {}
                .then(if (lit) Modifier.goldGlow(radius = EMBLEM_GLOW * unit) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // requiredSize ignores the box's constraints, so the 360:290 lattice spills past the box
        // on every side. The Box centres it.
        LatticeBackdrop(
            modifier = Modifier.requiredSize(LATTICE_SIZE * unit),
            cell = LATTICE_CELL,
            strength = if (lit) LIT_LATTICE else DORMANT_LATTICE,
            fade = LATTICE_FADE,
        )

        // The dial: a hairline rim, the ticks (every sixth one major), a solid
        // ring and a dashed ring. Tick geometry and the dashed stroke are cached.
        val drawDial =
            remember<CacheDrawScope.() -> DrawResult>(unit, ink) {
                {
                    // This is the Spacer's size, EMBLEM_DIAL * unit, not the outer box. At unit 1
                    // the radius is 133.dp.
                    val radius = minOf(this.size.width, this.size.height) / 2f
                    val center = Offset(this.size.width / 2f, this.size.height / 2f)
                    val ticks =
                        buildList {
                            repeat(EMBLEM_TICKS) { index ->
                                val angle = (index * 360f / EMBLEM_TICKS) * (PI.toFloat() / 180f)
                                // With 72 ticks, every sixth gives 12 major ticks 30° apart.
                                val isMajor = index % MAJOR_EVERY == 0
                                // At unit 1 the outer end is 125.dp from centre. Major ticks reach
                                // in to 117.dp and minor ones to 121.dp.
                                val outer = radius - (TICK_INSET * unit).toPx()
                                val inner = outer - ((if (isMajor) MAJOR_TICK else MINOR_TICK) * unit).toPx()
                                add(
                                    EmblemTick(
                                        start =
                                            Offset(
                                                center.x + cos(angle) * outer,
                                                center.y + sin(angle) * outer,
                                            ),
                                        end =
                                            Offset(
                                                center.x + cos(angle) * inner,
                                                center.y + sin(angle) * inner,
                                            ),
                                        major = isMajor,
                                    ),
                                )
                            }
                        }
                    // Stroke widths and the dash length come from Border and DASH unscaled, so
                    // they stay the same width at any seal size.
                    val stroke = Border.hairline.toPx()
                    val dash = DASH.toPx()
                    val dashedStroke =
                        Stroke(
                            width = stroke,
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(dash, dash * DASH_GAP_RATIO)),
                        )
                    onDrawBehind {
                        // Inset by a full hairline so the centred stroke stays inside the Spacer's
                        // bounds.
                        drawCircle(
                            color = ink.rim,
                            radius = radius - Border.hairline.toPx(),
                            style = Stroke(width = Border.hairline.toPx()),
                        )
                        ticks.forEach { tick ->
                            drawLine(
                                color = if (tick.major) ink.majorTick else ink.minorTick,
                                start = tick.start,
                                end = tick.end,
                                strokeWidth = if (tick.major) Border.focus.toPx() else Border.hairline.toPx(),
                                cap = StrokeCap.Round,
                            )
                        }
                        // At unit 1 the solid ring sits at 103.dp and the dashed ring at 93.dp,
                        // both inside the ticks' inner ends.
                        drawCircle(
                            color = ink.ring,
                            radius = radius - (RING_INSET * unit).toPx(),
                            style = Stroke(width = Border.focus.toPx()),
                        )
                        drawCircle(
                            color = ink.dashed,
                            radius = radius - (DASHED_INSET * unit).toPx(),
                            style = dashedStroke,
                        )
                    }
                }
            }
        Spacer(
            modifier =
                Modifier
                    .size(EMBLEM_DIAL * unit)
                    .drawWithCache(drawDial),
        )

        // The Khatam mark in the middle; while dormant it is inked in
        // onSurfaceVariant.
        if (lit) {
            KhatamMark(MARK_SIZE * unit)
        } else {
            KhatamMark(
                MARK_SIZE * unit,
                filled = false,
                inkColor = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** The dial's resolved colors: rim, major and minor ticks, and the two rings. */
private data class EmblemInk(
    val rim: Color,
    val majorTick: Color,
    val minorTick: Color,
    val ring: Color,
    val dashed: Color,
)

/**
 * The dial's colors for the seal's state: the brand color once [lit],
 * onSurfaceVariant while dormant. The minor ticks stay on onSurfaceVariant
 * in both states.
 */
@Composable
private fun emblemInk(lit: Boolean): EmblemInk {
    val colors = ObtalioTheme.colors
    val dormant = MaterialTheme.colorScheme.onSurfaceVariant
    val ink = if (lit) colors.brand else dormant
    return EmblemInk(
        rim = if (lit) colors.line else dormant.copy(alpha = DORMANT_RIM_ALPHA),
        majorTick = ink.copy(alpha = MAJOR_TICK_ALPHA),
        minorTick = dormant.copy(alpha = MINOR_TICK_ALPHA),
        ring = ink.copy(alpha = RING_ALPHA),
        dashed = ink.copy(alpha = DASHED_ALPHA),
    )
}

/** One tick on the dial's rim, as its two ends in canvas space. */
private data class EmblemTick(
    val start: Offset,
    val end: Offset,
    val major: Boolean,
)

/**
 * A small Khatam mark between two hairlines that fade out away from it.
 * Decorative: clears its own semantics.
 */
@Composable
fun TitleRule(modifier: Modifier = Modifier) {
    val thread = ObtalioTheme.colors.lineStrong
    Row(
        modifier = modifier.clearAndSetSemantics {},
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The two threads use mirrored gradients, so each fades out away from the mark.
        Box(
            modifier =
                Modifier
                    .width(RULE_THREAD)
                    .height(Border.hairline)
                    .background(
                        Brush.horizontalGradient(listOf(thread.copy(alpha = 0f), thread)),
                    ),
        )
        Spacer(Modifier.width(RULE_GAP))
        KhatamMark(RULE_MARK)
        Spacer(Modifier.width(RULE_GAP))
        Box(
            modifier =
                Modifier
                    .width(RULE_THREAD)
                    .height(Border.hairline)
                    .background(
                        Brush.horizontalGradient(listOf(thread, thread.copy(alpha = 0f))),
                    ),
        )
    }
}

/**
 * This is both the default size and the divisor for unit. Every scaled dimension below is
 * expressed against 290.dp.
 */
val EMBLEM_BOX = 290.dp
private val EMBLEM_DIAL = 266.dp
private val EMBLEM_GLOW = 190.dp
private val LATTICE_SIZE = 360.dp
private val LATTICE_CELL = 44.dp
private val MARK_SIZE = 112.dp
private val TICK_INSET = 8.dp
private val MAJOR_TICK = 8.dp
private val MINOR_TICK = 4.dp
private val RING_INSET = 30.dp
private val DASHED_INSET = 40.dp
private val DASH = 3.dp
private val RULE_THREAD = 48.dp
private val RULE_GAP = 10.dp
private val RULE_MARK = 12.dp

private const val LIT_LATTICE = 0.05f
private const val DORMANT_LATTICE = 0.025f
private const val LATTICE_FADE = 0.6f
/**
 * Keep this a multiple of MAJOR_EVERY so the major ticks land evenly around the dial.
 */
private const val EMBLEM_TICKS = 72
private const val MAJOR_EVERY = 6

// Alpha for each part of the dial's ink.
private const val DORMANT_RIM_ALPHA = 0.2f
private const val MAJOR_TICK_ALPHA = 0.5f
private const val MINOR_TICK_ALPHA = 0.25f
private const val RING_ALPHA = 0.55f
private const val DASHED_ALPHA = 0.22f

/**
 * With a 3.dp dash this gives a 5.dp gap.
 */
private const val DASH_GAP_RATIO = 5f / 3f
