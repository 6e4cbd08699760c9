/*
 * Draws the floating bottom tab bar and reports how much room it takes. Callers build one NavItem
 * per tab, each carrying its own selected flag and click lambda. ObtalioNavigationBar turns them
 * into equal-width tab cells inside a pill-shaped Surface and tints the selected one with the
 * accent. navBarClearance adds up the same height, margins and navigation-bar inset the bar uses,
 * so content padded by it ends just above the bar. The private size constants feed both, so both
 * stay in step.
 */
package com.obtalio.core.design.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.obtalio.core.design.Border
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.Shapes
import com.obtalio.core.design.Spacing

/** One destination of the bottom bar. */
class NavItem(
    val label: String,
    val selected: Boolean,
    val onClick: () -> Unit,
    val icon: @Composable () -> Unit,
)

/** How the bottom bar sits on the screen. */
enum class NavBarStyle {
    /** A pill floating over the content, clear of the screen edges. */
    FLOATING,
}

/** The bottom bar of the main tabs: each item's icon over its label, the selected one in the accent. */
@Composable
fun ObtalioNavigationBar(
    items: List<NavItem>,
    modifier: Modifier = Modifier,
    style: NavBarStyle = NavBarStyle.FLOATING,
) {
    // The navigation-bar inset and the outer margin are applied first. This way the fixed height
    // and the hairline border land on the pill itself rather than on the space around it.
    Surface(
        modifier = modifier
            .navigationBarsPadding()
            .padding(horizontal = Spacing.gutter, vertical = BAR_MARGIN)
            .fillMaxWidth()
            .height(BAR_HEIGHT)
            .border(Border.hairline, ObtalioTheme.colors.line, Shapes.pill),
        shape = Shapes.pill,
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = if (style == NavBarStyle.FLOATING) BAR_ELEVATION else 0.dp,
    ) {
        // selectableGroup, together with Role.Tab on each cell, lets accessibility services
        // announce the items as one set of tabs with the selected one marked.
        Row(Modifier.selectableGroup(), verticalAlignment = Alignment.CenterVertically) {
            items.forEach { item ->
                val tint = if (item.selected) ObtalioTheme.colors.accent else ObtalioTheme.colors.textSoft
                // weight(1f) splits the width evenly, so four items each take a quarter of the bar
                // whatever their label length.
                Column(
                    Modifier.weight(1f).selectable(item.selected, role = Role.Tab, onClick = item.onClick),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    // Providing the tint as LocalContentColor lets icons that read the content
                    // colour follow the selection without taking a colour argument.
                    CompositionLocalProvider(LocalContentColor provides tint) { item.icon() }
                    Text(item.label, color = tint, style = MaterialTheme.typography.labelSmall, maxLines = 1)
                }
            }
        }
    }
}

/** The room a tab's content leaves at its bottom so the floating bar does not cover it. */
@Composable
fun navBarClearance(): Dp =
    BAR_HEIGHT + BAR_MARGIN * 2 + WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

/**
 * With these values navBarClearance is 64 + 12 × 2 = 88dp plus the inset; a 24dp navigation-bar
 * inset gives 112dp.
 */
private val BAR_HEIGHT = 64.dp
private val BAR_MARGIN = 12.dp
private val BAR_ELEVATION = 6.dp
