package com.obtalio.adults.ui.lock

import androidx.compose.ui.graphics.ImageBitmap

/**
 * One installed app as a kiosk tile.
 */
data class AppTile(
    val packageName: String,
    val label: String,
    /** Launcher icon, or null if unavailable. */
    val icon: ImageBitmap?,
    val deepLink: String? = null,
)
