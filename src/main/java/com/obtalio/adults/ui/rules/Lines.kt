package com.obtalio.adults.ui.rules

/**
 * The well-formed package names plus how many lines could not be read.
 */
data class Lines(val targets: List<String>, val unreadable: Int)
