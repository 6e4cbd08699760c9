/*
 * Provides the app's buttons. PrimaryButton, GhostButton and SoftButton wrap Material buttons in
 * the pill shape and the shared button height. All three draw their inside through ButtonContent,
 * which swaps the leading glyph for a spinner while loading. TextAction and CircleIconButton cover
 * link-style and glyph-only actions. HoldToCommitButton is built by hand: a pointer handler drives
 * an Animatable fill that the draw phase paints, and the action runs only once the fill completes.
 * A semantics click gives accessibility services a direct route to the same action.
 */
package com.obtalio.core.design.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.obtalio.core.design.Border
import com.obtalio.core.design.IconSize
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.R
import com.obtalio.core.design.Shapes
import com.obtalio.core.design.Spacing
import kotlinx.coroutines.launch

/** The filled accent button of a screen's main action; full width. */
@Composable
fun PrimaryButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: Glyph? = null,
) {
    // Passing enabled && !loading stops a loading button from taking another tap while its spinner
    // shows. fillMaxWidth makes it span whatever width its parent gives it.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = Spacing.buttonHeight),
        enabled = enabled && !loading,
        shape = Shapes.pill,
        colors = ButtonDefaults.buttonColors(
            containerColor = ObtalioTheme.colors.accentFill,
            contentColor = ObtalioTheme.colors.onAccentFill,
        ),
    ) {
        ButtonContent(label, icon, loading)
    }
}

/** An outlined button in [color], as wide as its label. */
@Composable
fun GhostButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    color: Color = ObtalioTheme.colors.accent,
    icon: Glyph? = null,
) {
    // Loading disables the button, but only enabled = false switches the border to the line
    // colour, so a loading button keeps its coloured border.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = Spacing.buttonHeight),
        enabled = enabled && !loading,
        shape = Shapes.pill,
        border = BorderStroke(Border.hairline, if (enabled) color else ObtalioTheme.colors.line),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = color),
    ) {
        ButtonContent(text, icon, loading)
    }
}

/** A tinted button: the accent tint when [accent], a neutral plate otherwise. */
@Composable
fun SoftButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: Glyph? = null,
    accent: Boolean = false,
) {
    // This button has no enabled or loading state: it is always clickable and never shows a
    // spinner.
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = Spacing.buttonHeight),
        shape = Shapes.pill,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (accent) ObtalioTheme.colors.accentTint else MaterialTheme.colorScheme.surfaceContainerHigh,
            contentColor = if (accent) ObtalioTheme.colors.accent else MaterialTheme.colorScheme.onSurface,
        ),
    ) {
        ButtonContent(text, icon, loading = false)
    }
}

/** A text-only action, like a link. */
@Composable
fun TextAction(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    color: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
    // Only the content colour is set here, so the disabled look comes from Material's text button
    // defaults.
    TextButton(onClick = onClick, modifier = modifier, enabled = enabled, colors = ButtonDefaults.textButtonColors(contentColor = color)) {
        Text(label, style = MaterialTheme.typography.labelLarge)
    }
}

/** A round glyph button; [contentDescription] names it. */
@Composable
fun CircleIconButton(
    glyph: Glyph,
    contentDescription: String,
    onClick: () -> Unit,
    color: Color = MaterialTheme.colorScheme.onSurface,
    glyphSize: Dp = IconSize.inline,
) {
    // The circle is always 40 dp, whatever glyphSize is. The clip comes before clickable so that
    // the touch ripple stays inside the circle. The semantics line gives the glyph-only button its
    // spoken name.
    Box(
        Modifier.size(CIRCLE_BUTTON)
            .clip(CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) {
        GlyphIcon(glyph, tint = color, size = glyphSize)
    }
}

/**
 * A button that commits only when held until its fill completes; letting go earlier drains the
 * fill. Accessibility services get a plain click that names the [consequence].
 */
@Composable
fun HoldToCommitButton(
    label: String,
    onCommit: () -> Unit,
    consequence: String,
) {
    // pointerInput(Unit) is never restarted, so without this state holder the gesture handler and
    // the semantics click would keep calling the first onCommit they saw.
    val commit by rememberUpdatedState(onCommit)
    // progress runs from 0 (empty) to 1 (full) and survives recomposition. It is read only in
    // drawBehind, so the animation redraws without recomposing.
    val progress = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val fill = ObtalioTheme.colors.accentFill
    // The accessible label comes from a string resource with the consequence inserted, so a screen
    // reader says what committing will do.
    val alternative = stringResource(R.string.commit_hold_alt, consequence)
    Box(
        Modifier.fillMaxWidth()
            .heightIn(min = Spacing.buttonHeight)
            .clip(Shapes.pill)
            .background(ObtalioTheme.colors.accentTint)
            .drawBehind {
                // The fill width follows progress. In right-to-left layouts the rectangle is
                // anchored to the right edge, so at 0.5 on a 300 px button it covers 150 to 300.
                val width = size.width * progress.value
                val left = if (layoutDirection == LayoutDirection.Rtl) size.width - width else 0f
                drawRect(fill, topLeft = Offset(left, 0f), size = Size(width, size.height))
            }
            .pointerInput(Unit) {
                // The fill runs in its own coroutine in the composition scope, so this handler can
                // wait for the finger to lift at the same time.
                awaitEachGesture {
                    awaitFirstDown()
                    val hold = scope.launch {
                        // Linear easing makes the fill match the time held: after 750 ms of the
                        // 1500 ms hold, it is half full.
                        progress.animateTo(1f, tween(HOLD_MS, easing = LinearEasing))
                        // commit is reached only if animateTo ran to the end without being
                        // cancelled. The snap back to empty then readies the button for the next
                        // hold.
                        commit()
                        progress.snapTo(0f)
                    }
                    // This returns when the finger lifts or the gesture is cancelled. If the fill
                    // is still running, it is cancelled and animated back to 0 with the default
                    // spring. After a completed hold the job is no longer active, so nothing more
                    // happens.
                    waitForUpOrCancellation()
                    if (hold.isActive) {
                        hold.cancel()
                        scope.launch { progress.animateTo(0f) }
                    }
                }
            }
            .semantics(mergeDescendants = true) {
                // mergeDescendants folds the label text into this one button node. The click
                // action skips the hold and commits at once, and returning true reports the action
                // as handled.
                role = Role.Button
                onClick(label = alternative) { commit(); true }
            },
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = ObtalioTheme.colors.onAccentFill, style = MaterialTheme.typography.labelLarge)
    }
}

/** A button's label with its leading glyph, or a spinner while [loading]. */
@Composable
private fun ButtonContent(text: String, icon: Glyph?, loading: Boolean) {
    // The spinner takes LocalContentColor so it matches the label in each button style, and while
    // loading the icon is not drawn. The spinner and the glyph get the same small size and the
    // same gap, so the label keeps its place when loading toggles.
    if (loading) {
        CircularProgressIndicator(Modifier.size(IconSize.small), color = LocalContentColor.current, strokeWidth = Border.focus)
        Spacer(Modifier.width(Spacing.sm))
    } else if (icon != null) {
        GlyphIcon(icon, size = IconSize.small)
        Spacer(Modifier.width(Spacing.sm))
    }
    Text(text, style = MaterialTheme.typography.labelLarge)
}

/**
 * The time in milliseconds the finger must stay down before onCommit runs.
 */
private const val HOLD_MS = 1500
private val CIRCLE_BUTTON = 40.dp
