package com.obtalio.adults.share

import androidx.annotation.StringRes
import com.obtalio.core.design.components.Glyph

/** How a setup part is shown: its title and its glyph. */
private data class PartLook(@StringRes val title: Int, val glyph: Glyph)
