package com.obtalio.adults.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import com.obtalio.adults.R
import com.obtalio.adults.ui.model.AppUi
import com.obtalio.core.design.Border
import com.obtalio.core.design.Shapes
import com.obtalio.core.design.Spacing
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.components.AppIcon
import com.obtalio.core.design.components.SelectMark

/** Max icons drawn — the rest show as "+N". */
private const val STACK_MAX = 3

/** How far each tile starts after the one behind it, as a fraction of a tile. */
private const val STACK_STEP = 0.8f

/** Default side of one stacked tile. */
private val STACK_TILE: Dp = 28.dp

/** Hairline between the icon and whatever it sits on. */
private val RING: Dp = 2.dp

// =====================================================================
// Selected apps — overlapping tiles + count
// =====================================================================

/**
 * A "selected apps" readout: up to [max] icons overlapped on one
 * line, then "+N". Each tile has a [ring]-coloured hairline around it.
 *
 * With [showEmptyCount] an empty list still renders the count (`0`);
 * otherwise it draws nothing at all.
 *
 * Stateless and Context-free: the caller passes ready [AppUi] rows.
 */
@Composable
fun TileStack(
    apps: List<AppUi>,
    modifier: Modifier = Modifier,
    size: Dp = STACK_TILE,
    max: Int = STACK_MAX,
    ring: Color = MaterialTheme.colorScheme.surface,
    showEmptyCount: Boolean = false,
) {
    if (apps.isEmpty()) {
        if (showEmptyCount) {
            // Quantity 0 picks the locale's zero/other form, and "0" fills the placeholder.
            val countText = pluralStringResource(
                R.plurals.picker_count, 0, "0",
            )
            Text(
                text = countText,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                modifier = modifier,
            )
        }
        // An empty list never reaches the layout below, so no ring or tile is drawn.
        return
    }

    val shown = apps.take(max)
    // For 5 apps and max 3, two are hidden and the last slot reads "+2". A negative max makes take
    // throw.
    val hidden = apps.size - shown.size
    // Each tile starts 80% of a tile after the previous one. At 28dp the step is 22.4dp, so
    // neighbours overlap by 5.6dp.
    val offset = size * STACK_STEP
    // The "+N" tile takes one more slot after the shown icons.
    val tiles = shown.size + if (hidden > 0) 1 else 0
    // The count covers every app, not just the shown ones. It replaces all child semantics, so
    // TalkBack reads one phrase instead of each icon.
    val countText = pluralStringResource(
        R.plurals.picker_count, apps.size, apps.size.toString(),
    )
    // The soft background rounding, derived from the ring width so the
    // halo stays concentric with the tile.
    val halo = RoundedCornerShape(size = (size + RING * 2) * 0.3f)

    // Width is one full tile plus one step per extra slot, with the ring on both sides. For 5 apps
    // at 28dp this gives 22.4 × 3 + 28 + 4 = 99.2dp wide and 32dp tall.
    Box(
        modifier = modifier
            .size(
                width = offset * (tiles - 1) + size + RING * 2,
                height = size + RING * 2,
            )
            .clearAndSetSemantics { contentDescription = countText },
    ) {
        // Earlier tiles get a higher zIndex so the first icon sits on top.
        shown.forEachIndexed { index, app ->
            Box(
                modifier = Modifier
                    .zIndex((shown.size - index).toFloat())
                    .offset(x = offset * index)
                    .clip(halo)
                    .background(ring)
                    .padding(RING),
            ) {
                AppIcon(
                    packageName = app.packageName,
                    iconPng = app.iconPng,
                    size = size,
                )
            }
        }
        // This tile has no zIndex, so it stays at 0 and sits under the last shown tile, which is
        // at 1 or higher.
        if (hidden > 0) {
            Box(
                modifier = Modifier
                    .offset(x = offset * shown.size)
                    .clip(halo)
                    .background(ring)
                    .padding(RING),
            ) {
                // Same side and 0.3 corner as an icon, so the overflow tile lines up with the
                // icons' ring.
                Box(
                    modifier = Modifier
                        .size(size)
                        .clip(RoundedCornerShape(size = size * 0.3f))
                        .background(MaterialTheme.colorScheme.surfaceContainerHighest)
                        .border(
                            Border.hairline,
                            ObtalioTheme.colors.line,
                            RoundedCornerShape(size = size * 0.3f),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // Forced LTR keeps the plus sign before the number in RTL locales.
                    Text(
                        text = "+$hidden",
                        style = MaterialTheme.typography.labelSmall.copy(
                            textDirection = TextDirection.Ltr,
                        ),
                        color = ObtalioTheme.colors.textSoft,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

// =====================================================================
// Picker grid tile — icon + "pick" check
// =====================================================================

/** Grid tile side — square. */
private val CHOICE_TILE: Dp = 64.dp
private val CHOICE_ICON: Dp = 40.dp
private val CHOICE_MARK: Dp = 18.dp
/**
 * The mark spans 40–58dp across and 6–24dp down, so it overlaps the icon's top-end corner by 12dp.
 */
private val MARK_INSET: Dp = 6.dp

/**
 * One tappable tile in a picker grid: app icon with a ✓ corner, label
 * under it. The check is the binary "pick" mark — selected tiles get the
 * accent ring.
 *
 * The whole column is one [toggleable] cell so TalkBack hears the app
 * name plus selected/off in a single focus stop, not icon, label and
 * glyph separately.
 */
@Composable
fun AppChoiceTile(
    app: AppUi,
    selected: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val colors = ObtalioTheme.colors
    val scheme = MaterialTheme.colorScheme
    val cell = RoundedCornerShape(Shapes.inner)
    // Clipping before toggleable keeps the press ripple inside the rounded cell.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Spacing.xs),
        modifier = modifier
            .fillMaxWidth()
            .clip(cell)
            .toggleable(
                value = selected,
                enabled = enabled,
                role = Role.Checkbox,
                onValueChange = { onToggle() },
            )
            .padding(vertical = Spacing.xs),
    ) {
        // The outer box only gives the mark a frame to align against the tile's top-end corner.
        Box(Modifier.size(CHOICE_TILE)) {
            // The tile itself: surface paper, accent hairline when picked.
            Box(
                modifier = Modifier
                    .size(CHOICE_TILE)
                    .clip(cell)
                    .background(scheme.surface)
                    .border(
                        if (selected) Border.focus else Border.hairline,
                        if (selected) colors.accent else colors.line,
                        cell,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // A 40dp icon in a 64dp tile leaves a 12dp margin on each side.
                AppIcon(app.packageName, app.iconPng, size = CHOICE_ICON)
            }
            // The mark sits on the tile's corner, inside its plate.
            SelectMark(
                selected = selected,
                size = CHOICE_MARK,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(MARK_INSET)
                    .background(scheme.surface, RoundedCornerShape(50)),
            )
        }
        // When disabled, the toggle takes no taps and the label is dimmed to match. The
        // unknown-app string is passed as the fallback name.
        Text(
            text = app.shownName(stringResource(R.string.app_unknown)),
            style = MaterialTheme.typography.labelSmall,
            color = if (enabled) scheme.onSurface else colors.textTertiary,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
