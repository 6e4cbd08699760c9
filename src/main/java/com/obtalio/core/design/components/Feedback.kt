/*
 * Gathers the short-lived and status surfaces: a themed bottom sheet and dialog, a timed toast,
 * pull-to-refresh, an offline strip, empty and loading placeholders, and a permission row. Most
 * are thin wrappers that apply ObtalioTheme colours and the shared shapes and spacing to Material
 * components. The toast alone has its own timing. The caller owns the message and clears it in
 * onDismiss, which ObtalioToastHost calls after a fixed delay.
 */
package com.obtalio.core.design.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.Shapes
import com.obtalio.core.design.Spacing
import kotlinx.coroutines.delay

/** A modal bottom sheet on the surface colour; [onDismiss] runs when it is swiped or tapped away. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ObtalioSheet(
    onDismiss: () -> Unit,
    sheetState: SheetState = rememberModalBottomSheetState(),
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller can pass its own sheetState to control the sheet from outside, and the default is
    // remembered here. The content is laid out in a ColumnScope.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface,
        content = content,
    )
}

/** An alert dialog in the card shape; [onDismiss] runs on back or a tap outside. */
@Composable
fun ObtalioDialog(
    onDismiss: () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
) {
    // The dialog corners use the 16 dp card radius, and the buttons and text are slots the caller
    // fills.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = confirmButton,
        dismissButton = dismissButton,
        title = title,
        text = text,
        shape = RoundedCornerShape(Shapes.card),
        containerColor = MaterialTheme.colorScheme.surface,
    )
}

/**
 * Shows [message] at the bottom of the enclosing box, lifted by [bottomInset], and calls
 * [onDismiss] once it has been read ([TOAST_MS]). Nothing shows while the message is null.
 */
@Composable
fun ObtalioToastHost(
    message: String?,
    onDismiss: () -> Unit,
    bottomInset: Dp = 0.dp,
) {
    // The effect below is keyed only on message. rememberUpdatedState lets it call the latest
    // onDismiss without a new lambda restarting the timer.
    val dismiss by rememberUpdatedState(onDismiss)
    // Each new message restarts the timer, so replacing the text before 3.5 s cancels the old
    // delay and the new text gets its full 3.5 s. Setting an equal string does not restart it,
    // because the key is unchanged. A null message ends the effect without calling dismiss.
    LaunchedEffect(message) {
        if (message != null) {
            delay(TOAST_MS)
            dismiss()
        }
    }
    // The effect is declared before this return, so it stays in the composition and reacts when
    // the message changes or becomes null.
    if (message == null) return
    // The box fills the enclosing space so that BottomCenter places the toast at its bottom edge.
    // The bottom padding is bottomInset plus 12 dp, so an inset of 56 dp puts the toast 68 dp from
    // the bottom.
    Box(
        Modifier.fillMaxSize().padding(start = Spacing.gutter, end = Spacing.gutter, bottom = bottomInset + Spacing.md),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The polite live region makes screen readers announce the message when it appears,
        // without cutting off speech already in progress.
        Text(
            message,
            color = MaterialTheme.colorScheme.inverseOnSurface,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier
                .background(MaterialTheme.colorScheme.inverseSurface, RoundedCornerShape(Shapes.inner))
                .padding(horizontal = Spacing.lg, vertical = Spacing.md)
                .semantics { liveRegion = LiveRegionMode.Polite },
        )
    }
}

/**
 * Pull-down-to-refresh over [content]: a pull calls [onRefresh], and the spinner shows while
 * [refreshing]. Without [onRefresh] the content is shown as it is.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PullToRefresh(
    refreshing: Boolean,
    onRefresh: (() -> Unit)?,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // Without onRefresh there is no pull handler, and refreshing is ignored. The plain Box keeps
    // the same modifier and BoxScope content, so callers can switch between the two forms without
    // changing their layout.
    if (onRefresh == null) {
        Box(modifier, content = content)
    } else {
        PullToRefreshBox(isRefreshing = refreshing, onRefresh = onRefresh, modifier = modifier, content = content)
    }
}

/** The full-width strip that says the phone is offline. */
@Composable
fun OfflineStrip(text: String, modifier: Modifier = Modifier) {
    // The strip's background is the warning colour at 14% alpha, behind text in the full warning
    // colour.
    Text(
        text,
        color = ObtalioTheme.colors.warning,
        style = MaterialTheme.typography.labelMedium,
        textAlign = TextAlign.Center,
        modifier = modifier.fillMaxWidth()
            .background(ObtalioTheme.colors.warning.copy(alpha = STRIP_ALPHA))
            .padding(horizontal = Spacing.gutter, vertical = Spacing.xs),
    )
}

/** What an empty or failed section says: a glyph, the [title], and an optional action. */
@Composable
fun EmptyState(
    title: String,
    icon: Glyph? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = Spacing.xl, horizontal = Spacing.lg),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        // The glyph is optional. The action button appears only when both its label and its
        // handler are given, and either one alone is dropped.
        if (icon != null) GlyphBadge(icon, size = EMPTY_PLATE)
        Text(title, style = MaterialTheme.typography.bodyMedium, color = ObtalioTheme.colors.textSoft, textAlign = TextAlign.Center)
        if (actionLabel != null && onAction != null) GhostButton(actionLabel, onAction)
    }
}

/** A spinner standing in for content that is loading. */
@Composable
fun LoadingBlock() {
    Box(Modifier.fillMaxWidth().padding(vertical = Spacing.xl), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = ObtalioTheme.colors.accent)
    }
}

/** One permission: its name, then a check once [granted] or the grant action before. */
@Composable
fun PermissionRow(
    label: String,
    granted: Boolean,
    grantLabel: String,
    onGrant: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = Spacing.rowPaddingHorizontal, vertical = Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all the space left after the trailing check or grant action,
        // which pushes that item to the end of the row.
        Text(label, style = ObtalioTheme.textStyles.rowTitle, color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.weight(1f))
        if (granted) {
            GlyphIcon(Glyph.CHECK, tint = ObtalioTheme.colors.success)
        } else {
            TextAction(grantLabel, onGrant, color = ObtalioTheme.colors.accent)
        }
    }
}

/**
 * The time in milliseconds the toast stays before onDismiss is called.
 */
private const val TOAST_MS = 3500L
private const val STRIP_ALPHA = 0.14f
/**
 * The size of the glyph plate in an empty state.
 */
private val EMPTY_PLATE = 48.dp
