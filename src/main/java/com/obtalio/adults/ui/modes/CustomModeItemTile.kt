/*
 * Renders one tile of the custom-mode app picker by looking up the app at index i and checking
 * whether its package name is in the shared picked set, then gives AppChoiceTile a toggle that
 * edits that set.
 */
package com.obtalio.adults.ui.modes

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.obtalio.adults.ui.components.AppChoiceTile
import com.obtalio.adults.ui.components.gridItemMotion
import com.obtalio.adults.ui.model.AppUi

private class CustomModeItemTile(
    private val items: List<AppUi>,
    private val picked: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val app = items.get(i)
        // Reading picked.value here recomposes the tile whenever the selection changes.
        val sel = app.packageName in picked.value
        // Keyed on the state holder and app, not the set's contents, so toggling reuses the same
        // action.
        val onToggle = remember(picked, app) { CustomModePickAction(app, picked) }
        AppChoiceTile(app, sel, onToggle, scope.gridItemMotion())
    }
}
