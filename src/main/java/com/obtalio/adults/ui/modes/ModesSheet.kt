/*
 * Names the sheet currently shown, with NONE meaning no sheet.
 */
package com.obtalio.adults.ui.modes

enum class ModesSheet { NONE, STUDY, SLEEP, STRICT }
