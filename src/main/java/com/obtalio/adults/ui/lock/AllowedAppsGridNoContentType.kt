package com.obtalio.adults.ui.lock

/**
 * Default content type for a grid tile: none.
 */
object AllowedAppsGridNoContentType : (AppTile) -> Any? {
    /**
     * Null puts every tile in one shared content-type group.
     */
    override fun invoke(item: AppTile): Any? = null
}
