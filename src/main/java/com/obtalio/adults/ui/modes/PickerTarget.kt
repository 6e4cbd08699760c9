package com.obtalio.adults.ui.modes

/** Which picker is open. */
enum class PickerTarget { STUDY, SLEEP }
