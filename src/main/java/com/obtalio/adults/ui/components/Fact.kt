package com.obtalio.adults.ui.components

import com.obtalio.core.design.components.Glyph

/**
 * Visible only within this file; trailing is optional and defaults to null.
 */
private class Fact(val glyph: Glyph, val text: String, val trailing: String? = null)
