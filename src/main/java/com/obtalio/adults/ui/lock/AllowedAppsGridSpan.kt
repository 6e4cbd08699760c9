package com.obtalio.adults.ui.lock

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Lazy-grid `span` by index: applies the item span to the tile at that index. */
class AllowedAppsGridSpan(
    private val span: (LazyGridItemSpanScope, AppTile) -> GridItemSpan,
    private val items: List<AppTile>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The grid's scope is passed through so the item span can use the line width. The index must
     * be within items.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
