package com.obtalio.adults.selfbind

import androidx.compose.ui.graphics.ImageBitmap

/** An app's label and icon. */
data class AppFace(val label: String, val icon: ImageBitmap?)
