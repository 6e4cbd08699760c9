/*
 * Draws the brand visuals: the eight-pointed star, a fading diagonal lattice, a breathing gold
 * halo, and round avatars. An avatar comes from two steps. rememberAvatarBitmap loads a url on the
 * IO dispatcher through loadAvatar and passes the bitmap to Avatar. Avatar falls back to an
 * initial from avatarInitial, and then to the user glyph. All drawing takes its colours from
 * ObtalioTheme, and the halo skips its pulse while LocalReduceMotion is set.
 */
package com.obtalio.core.design.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.obtalio.core.design.Border
import com.obtalio.core.design.LocalReduceMotion
import com.obtalio.core.design.ObtalioTheme
import java.io.IOException
import java.net.URL
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The Khatam mark: the eight-pointed star of two crossed squares, filled or outlined in [inkColor]. */
@Composable
fun KhatamMark(
    size: Dp,
    modifier: Modifier = Modifier,
    filled: Boolean = true,
    inkColor: Color = ObtalioTheme.colors.brand,
) {
    Canvas(modifier.size(size)) {
        // The star fits the smaller side of the canvas, and outer is the distance from the centre
        // to each of the eight points.
        val outer = this.size.minDimension / 2f
        // The star's inner corners, where the two squares' edges cross.
        val inner = outer * (cos(PI / 4) / cos(PI / 8)).toFloat()
        val star = Path().apply {
            // The 16 vertices alternate between an outer point and an inner corner, and joining
            // them in order traces the star's outline.
            for (i in 0 until STAR_CORNERS) {
                val radius = if (i % 2 == 0) outer else inner
                // STAR_CORNERS / 2 is the integer 8, so each step turns π/8 (22.5°). Subtracting
                // π/2 puts vertex 0 straight above the centre, because the canvas y axis points
                // down.
                val angle = (i * PI / (STAR_CORNERS / 2) - PI / 2).toFloat()
                val x = center.x + radius * cos(angle)
                val y = center.y + radius * sin(angle)
                if (i == 0) moveTo(x, y) else lineTo(x, y)
            }
            close()
        }
        // The outline stroke is converted from dp to pixels for the current density.
        drawPath(star, inkColor, style = if (filled) Fill else Stroke(Border.focus.toPx()))
    }
}

/**
 * A faint diagonal lattice, at [strength] opacity in the centre and fading out from [fade] of the
 * way to the edge.
 */
@Composable
fun LatticeBackdrop(
    modifier: Modifier = Modifier,
    cell: Dp = LATTICE_CELL,
    strength: Float = LATTICE_STRENGTH,
    fade: Float = LATTICE_FADE,
) {
    val ink = ObtalioTheme.colors.brand
    Canvas(modifier) {
        val step = cell.toPx()
        // Every line shares one radial brush. It stays at full strength out to fade of the radius
        // (60% by default) and then fades to transparent at half the larger side. Lines beyond
        // that radius, such as in the corners, get the clamped transparent end.
        val brush = Brush.radialGradient(
            0f to ink.copy(alpha = strength),
            fade to ink.copy(alpha = strength),
            1f to Color.Transparent,
            center = center,
            radius = size.maxDimension / 2f,
        )
        val stroke = Border.hairline.toPx()
        // Each line runs the full height at 45°. Starting at -height lets the first line end
        // exactly at the bottom-left corner. Each offset draws one line down-right and one
        // down-left, and they cross into diamonds. For example, a 100×200 px canvas with a 40 px
        // step draws offsets -200, -160 … 80.
        var offset = -size.height
        while (offset < size.width) {
            drawLine(brush, Offset(offset, 0f), Offset(offset + size.height, size.height), stroke)
            drawLine(brush, Offset(offset + size.height, 0f), Offset(offset, size.height), stroke)
            offset += step
        }
    }
}

/** A soft gold halo of [radius] behind the content; [animated] lets it breathe. */
@Composable
fun Modifier.goldGlow(radius: Dp, alpha: Float = GLOW_ALPHA, animated: Boolean = false): Modifier {
    val gold = ObtalioTheme.colors.accent
    // With animated false or reduce motion on, pulse stays null and the halo draws at a steady
    // alpha.
    val pulse = if (animated && !LocalReduceMotion.current) {
        rememberInfiniteTransition(label = "goldGlow")
            .animateFloat(PULSE_LOW, 1f, infiniteRepeatable(tween(PULSE_MS), RepeatMode.Reverse), label = "goldGlowPulse")
    } else {
        null
    }
    return drawBehind {
        val r = radius.toPx()
        // The pulse moves between PULSE_LOW and 1, so the default alpha of 0.18 breathes between
        // about 0.108 and 0.18. The pulse is read inside drawBehind, so only the draw phase
        // repeats each frame.
        val shown = alpha * (pulse?.value ?: 1f)
        // The gradient goes from gold at the centre to transparent at r, and the circle has the
        // same radius, so the halo ends without a visible edge.
        drawCircle(Brush.radialGradient(listOf(gold.copy(alpha = shown), Color.Transparent), center, r), r, center)
    }
}

/** A round avatar: the [image] when there is one, else the [initial], else the user glyph. */
@Composable
fun Avatar(
    modifier: Modifier = Modifier,
    initial: Char?,
    image: ImageBitmap?,
    size: Dp,
) {
    Box(
        modifier.size(size).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceContainerHigh),
        contentAlignment = Alignment.Center,
    ) {
        // An image wins over an initial when both are given, and Crop fills the circle by cutting
        // off the longer side. The fallback glyph is half the avatar's size.
        when {
            image != null -> Image(image, contentDescription = null, modifier = Modifier.size(size), contentScale = ContentScale.Crop)
            initial != null -> Text(initial.toString(), color = ObtalioTheme.colors.accent, style = MaterialTheme.typography.titleLarge)
            else -> GlyphIcon(Glyph.USER, tint = MaterialTheme.colorScheme.onSurfaceVariant, size = size / 2)
        }
    }
}

/** The letter an avatar shows for [name]: its first letter or digit, upper-cased; null for none. */
fun avatarInitial(name: String): Char? = name.firstOrNull { it.isLetterOrDigit() }?.uppercaseChar()

/**
 * The picture at [url], loaded off the main thread and scaled down to about [size]; null while
 * loading, without a url, or when it cannot be read.
 */
@Composable
fun rememberAvatarBitmap(url: String?, size: Dp): ImageBitmap? {
    // The target size is rounded to whole device pixels so that the decoder and scaler work in
    // real pixels.
    val px = with(LocalDensity.current) { size.roundToPx() }
    // produceState restarts its loading coroutine whenever url or px changes. The value starts out
    // null on first composition.
    val bitmap by produceState<ImageBitmap?>(null, url, px) {
        // A null or blank url gives null without opening a stream. Otherwise the read and decode
        // run on Dispatchers.IO, away from the main thread.
        value = if (url.isNullOrBlank()) null else withContext(Dispatchers.IO) { loadAvatar(url, px) }
    }
    return bitmap
}

/** Reads and decodes the picture, shrinking its short side to [px]. */
private fun loadAvatar(url: String, px: Int): ImageBitmap? = try {
    // use closes the stream in every case. decodeStream gives null for data it cannot decode, and
    // the let then gives null too.
    URL(url).openStream().use { BitmapFactory.decodeStream(it) }?.let { decoded ->
        val scale = px.toFloat() / minOf(decoded.width, decoded.height)
        val shown = if (scale < 1f) {
            Bitmap.createScaledBitmap(decoded, (decoded.width * scale).toInt().coerceAtLeast(1), (decoded.height * scale).toInt().coerceAtLeast(1), true)
        } else {
            decoded
        }
        shown.asImageBitmap()
    }
} catch (e: IOException) {
    // A malformed url, a failed connection or a failed read arrives here as an IOException and is
    // treated like a missing picture.
    null
}

/**
 * The count covers the eight points and the eight inner corners between them.
 */
private const val STAR_CORNERS = 16
/**
 * The lattice's default line opacity, as a fraction of one.
 */
private const val LATTICE_STRENGTH = 0.05f
private const val LATTICE_FADE = 0.6f
private const val GLOW_ALPHA = 0.18f
/**
 * This is the fraction of the alpha at the dimmest point of the breath. PULSE_MS covers one
 * direction, so a full in-and-out cycle takes 4.8 s.
 */
private const val PULSE_LOW = 0.6f
private const val PULSE_MS = 2400
private val LATTICE_CELL = 40.dp
