package com.obtalio.adults.ui.lock

/**
 * Lazy-grid `contentType` by index: applies the item content type to the tile at
 * that index.
 */
class AllowedAppsGridContentType(
    private val contentType: (AppTile) -> Any?,
    private val items: List<AppTile>,
) : (Int) -> Any? {
    /**
     * The index must be within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
