package com.obtalio.adults.ui.lock

/**
 * Lazy-grid `key` by index: applies the item key to the tile at that index.
 */
class AllowedAppsGridKey(
    private val key: (AppTile) -> Any,
    private val items: List<AppTile>,
) : (Int) -> Any? {
    /**
     * The index must be within items, and the keys must be unique.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
