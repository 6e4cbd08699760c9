/*
 * Compose pieces for a mode's lock screen, each coloured from a ModePalette and fed text the
 * caller has already formatted. CountdownCard and SleepClockCard stack that text and add
 * ModeProgressBar only when a progress value is given. AllowedAppsGrid keeps two pieces of local
 * state, an edit toggle and the tile waiting for removal. A tap either launches the tile or marks
 * it pending, and the confirmation dialog calls onRemove only on confirm, then clears the pending
 * tile. Grid items use tileKey as their key, and TileIcon draws each tile's bitmap when it has
 * one.
 */
package com.obtalio.adults.ui.lock

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.obtalio.adults.R
import com.obtalio.core.design.ModePalette
import com.obtalio.core.design.Spacing

/**
 * The track is the accent at 12% opacity, so the unfilled part stays faint behind the accentFill
 * fill.
 */
private const val TRACK_ALPHA = 0.12f
private val BAR_HEIGHT = 6.dp
/**
 * Minimum column width for GridCells.Adaptive. Ignoring spacing, a 300dp-wide grid gets three
 * columns, each stretched to 100dp.
 */
private val TILE_SIZE = 96.dp
private val ICON_SIZE = 40.dp

/** Countdown with an optional progress bar and end time. */
@Composable
fun CountdownCard(
    remainingLabel: String,
    remaining: String,
    endsAt: String?,
    palette: ModePalette,
    progress: Float? = null,
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Spacing.xs),
    ) {
        // Order from top: small muted label, large remaining value, optional bar, then the accent
        // end time.
        Text(remainingLabel, color = palette.muted, style = MaterialTheme.typography.labelLarge)
        Text(remaining, color = palette.text, style = MaterialTheme.typography.displayMedium)
        // A null progress leaves the bar out entirely rather than drawing an empty track.
        if (progress != null) ModeProgressBar(progress, palette)
        endsAt?.let { Text(it, color = palette.accent, style = MaterialTheme.typography.bodyMedium) }
    }
}

/** Sleep clock. */
@Composable
fun SleepClockCard(clock: String, endsAt: String?, palette: ModePalette, progress: Float? = null) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        Text(clock, color = palette.text, style = MaterialTheme.typography.displayLarge)
        endsAt?.let { Text(it, color = palette.accent, style = MaterialTheme.typography.bodyMedium) }
        // Here the bar sits below the end time, the reverse of CountdownCard's order.
        if (progress != null) ModeProgressBar(progress, palette)
    }
}

/** Quiet progress bar for the active mode: no stop indicator and no gap, the accent fill on a
 * faint accent-tinted track. */
@Composable
fun ModeProgressBar(progress: Float, palette: ModePalette) {
    // Progress is clamped, so 1.3 draws a full bar and -0.2 an empty one. A zero gapSize and an
    // empty drawStopIndicator remove the gap and end dot that Material3 draws by default.
    LinearProgressIndicator(
        progress = { progress.coerceIn(0f, 1f) },
        modifier = Modifier.fillMaxWidth().height(BAR_HEIGHT),
        color = palette.accentFill,
        trackColor = palette.accent.copy(alpha = TRACK_ALPHA),
        gapSize = 0.dp,
        drawStopIndicator = {},
    )
}

/**
 * Labelled grid of allowed-app tiles. When [onRemove] is non-null, an edit toggle appears above
 * the grid; in edit mode tapping a tile asks for confirmation before it is removed.
 *
 * Tiles are keyed on [tileKey] (package + deep link).
 */
@Composable
fun AllowedAppsGrid(
    title: String,
    tiles: List<AppTile>,
    palette: ModePalette,
    onLaunch: (AppTile) -> Unit,
    modifier: Modifier = Modifier,
    onRemove: ((AppTile) -> Unit)? = null,
) {
    // An empty list renders nothing, not even the title or the edit toggle.
    if (tiles.isEmpty()) return
    // showRemove is edit mode. pendingRemove is the tile awaiting confirmation. Both are held only
    // while this composable stays in composition.
    var showRemove by remember { mutableStateOf(false) }
    var pendingRemove by remember { mutableStateOf<AppTile?>(null) }
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // In edit mode the title is replaced by the pick prompt, so the header shows which
            // mode is active.
            Text(
                if (showRemove) stringResource(R.string.mode_remove_pick) else title,
                color = palette.muted,
                style = MaterialTheme.typography.labelLarge,
            )
            // Without onRemove there is no toggle, so showRemove stays false and every tap
            // launches.
            if (onRemove != null) {
                TextButton(onClick = { showRemove = !showRemove }) {
                    Text(
                        stringResource(if (showRemove) R.string.mode_remove_done else R.string.mode_remove_app),
                        color = palette.muted,
                    )
                }
            }
        }
        LazyVerticalGrid(
            columns = GridCells.Adaptive(TILE_SIZE),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            // Keys must be unique within tiles, because the lazy grid rejects duplicate keys.
            // Stable keys keep each item's identity when tiles are added or removed.
            items(tiles, key = { it.tileKey() }) { tile ->
                // Tapping launches the app, or in edit mode opens the remove confirmation.
                Column(
                    modifier =
                        Modifier.clickable {
                            // An edit-mode tap never removes at once; it only fills pendingRemove,
                            // which opens the dialog below.
                            if (showRemove) pendingRemove = tile else onLaunch(tile)
                        }.padding(Spacing.xs),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(Spacing.xs),
                ) {
                    // A tile without an icon still shows its label.
                    TileIcon(tile)
                    Text(
                        tile.label,
                        style = MaterialTheme.typography.labelMedium,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
    // Copying into a local val lets the nullable state be smart-cast, and the dialog lambdas
    // capture the tile pending at this composition.
    val toRemove = pendingRemove
    if (toRemove != null) {
        // Confirm calls onRemove and then clears the pending tile. Cancel or dismissing outside
        // only clears it. Edit mode stays on either way, so several tiles can be removed in a row.
        AlertDialog(
            onDismissRequest = { pendingRemove = null },
            confirmButton = {
                TextButton(onClick = {
                    onRemove?.invoke(toRemove)
                    pendingRemove = null
                }) { Text(stringResource(R.string.mode_remove_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { pendingRemove = null }) { Text(stringResource(R.string.mode_remove_cancel)) }
            },
            title = { Text(stringResource(R.string.mode_remove_title, toRemove.label)) },
            text = { Text(stringResource(R.string.mode_remove_body)) },
        )
    }
}

/** Status line with a small accent dot. */
@Composable
fun StatusRow(text: String, palette: ModePalette) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.xs)) {
        // Fixed 8dp accent dot drawn as a filled circle.
        Box(Modifier.size(8.dp).background(palette.accent, CircleShape))
        Text(text, color = palette.muted, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * Plain muted text button that forwards taps unchanged to onClick.
 */
@Composable
fun EndSessionButton(label: String, palette: ModePalette, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Text(label, color = palette.muted, style = MaterialTheme.typography.labelLarge)
    }
}

/** Kiosk clock: large time, date below. */
@Composable
fun KioskClock(time: String, date: String, palette: ModePalette) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Spacing.xxs),
    ) {
        // Uses headlineMedium, a smaller size than the display styles of the other clock cards.
        Text(time, color = palette.text, style = MaterialTheme.typography.headlineMedium)
        Text(date, color = palette.muted, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
internal fun TileIcon(tile: AppTile) {
    // A null icon returns early with no placeholder. contentDescription is null because the label
    // text sits beside the image.
    val icon = tile.icon ?: return
    Image(bitmap = icon, contentDescription = null, modifier = Modifier.size(ICON_SIZE))
}

/**
 * Package name followed by the deep link, or by nothing when the deep link is null: "pkg" with
 * deep link "/a" gives "pkg/a", and without one gives "pkg".
 */
private fun AppTile.tileKey(): String = packageName + (deepLink ?: "")
