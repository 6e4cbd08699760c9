/*
 * Carries the display state of one custom mode: its apps and packages, an optional daily window
 * and its current status, plus commitment flags.
 */
package com.obtalio.adults.ui.modes

import com.obtalio.adults.ui.model.AppUi

data class CustomModeUi(val clientId: String, val name: String, val icon: String, val durationMin: Int,
                        val packages: List<String>, val apps: List<AppUi>,
                        val windowStartMin: Int? = null, val windowEndMin: Int? = null,
                        val windowActive: Boolean = false, val windowEndsAtMs: Long? = null,
                        // commitment flags
                        val mandatory: Boolean = false, val lockedUntilMs: Long? = null,
                        val termLocked: Boolean = false) {
    /**
     * True only when both bounds are set; a start with no end, or the reverse, gives false.
     */
    val hasWindow get() = windowStartMin != null && windowEndMin != null
}
