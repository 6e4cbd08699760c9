package com.obtalio.adults.ui.rules

/** The term option picked in the sheet. */
private enum class TermChoice { OPTIONAL, UNTIL, FOREVER }
