package com.obtalio.adults.ui.rules

/** The term option picked in the sheet. */
internal enum class TermChoice { OPTIONAL, UNTIL, FOREVER }
