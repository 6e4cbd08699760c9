/*
 * Lays out the lock screen and its app tiles. LockScreenScaffold stacks a caller-supplied top
 * slot, the brand word and the mode title, then caller-supplied hero and content slots, all
 * centred and evenly spaced. The brand and title take their colours from the given ModePalette.
 * LauncherTile is a tappable icon-over-label cell that callers can place inside those slots.
 * Neither holds state, and every tap goes straight to the caller's lambda.
 */
package com.obtalio.core.design.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.obtalio.core.design.ModePalette
import com.obtalio.core.design.Shapes
import com.obtalio.core.design.Spacing

/**
 * The lock screen's frame on the theme ground: the [top] slot, the [brand] word over the mode's
 * [title], then the [hero] and the [content].
 */
@Composable
fun LockScreenScaffold(
    brand: String,
    title: String,
    palette: ModePalette,
    top: @Composable () -> Unit,
    hero: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    // The background comes before systemBarsPadding, so the theme ground also fills the area
    // behind the status and navigation bars. The children still stay inside the insets and the
    // gutter.
    Column(
        Modifier.fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .systemBarsPadding()
            .padding(horizontal = Spacing.gutter, vertical = Spacing.lg),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Spacing.lg),
    ) {
        top()
        Text(brand, color = palette.accent, style = MaterialTheme.typography.labelLarge)
        // Marking the title as a heading lets screen-reader users jump straight to it.
        Text(
            title,
            color = palette.text,
            style = MaterialTheme.typography.headlineMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.semantics { heading() },
        )
        hero()
        content()
    }
}

/** An app on the lock screen: its [icon] over its [label]; a tap runs [onClick]. */
@Composable
fun LauncherTile(
    label: String,
    onClick: () -> Unit,
    icon: @Composable () -> Unit,
) {
    // Clipping before clickable keeps the press ripple inside the rounded corners. Padding after
    // clickable makes the padded margin part of the touch target.
    Column(
        Modifier.clip(RoundedCornerShape(Shapes.inner))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(Spacing.xs),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Spacing.xs),
    ) {
        icon()
        // Long labels wrap to at most two lines and end with an ellipsis, so tiles in a row keep a
        // bounded height.
        Text(
            label,
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.labelMedium,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
