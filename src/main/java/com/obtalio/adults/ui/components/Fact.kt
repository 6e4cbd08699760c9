package com.obtalio.adults.ui.components

import com.obtalio.core.design.components.Glyph

/**
 * One line of the commit dialog's fact plate; trailing is optional and defaults to null.
 */
internal class Fact(val glyph: Glyph, val text: String, val trailing: String? = null)
