package com.obtalio.adults.ui.rules

/** Which subset an app list shows: everything, limited apps, or blocked apps. */
enum class RulesFilter { ALL, LIMITED, BLOCKED }
