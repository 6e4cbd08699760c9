package com.obtalio.adults.ui.lock

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import com.obtalio.core.design.components.LauncherTile

/**
 * One allowed-app tile inside the local Lock screen's grid. While removing, a tap
 * asks for confirmation instead of launching the app.
 */
@Composable
fun LazyGridItemScope.AllowedAppsGridItem(
    items: List<AppTile>,
    index: Int,
    removingState: MutableState<Boolean>,
    confirmingState: MutableState<AppTile?>,
    onLaunch: (AppTile) -> Unit,
) {
    // The index must come from this same list; an out-of-range index throws.
    val app = items[index]
    val removing by removingState
    LauncherTile(
        label = app.label,
        onClick = {
            if (removing) {
                // While removing, a tap only marks the app for confirmation and never launches it.
                confirmingState.value = app
            } else {
                onLaunch(app)
            }
        },
        icon = { TileIcon(app) },
    )
}
