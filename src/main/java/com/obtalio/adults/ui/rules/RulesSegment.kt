package com.obtalio.adults.ui.rules

/** Which flat list is shown: installed apps, or site rules. */
enum class RulesSegment { APPS, SITES }
