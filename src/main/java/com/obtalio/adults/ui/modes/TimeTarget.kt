package com.obtalio.adults.ui.modes

/** Which time field is open, if any. */
internal enum class TimeTarget { NONE, START, END }
