/*
 * Gives a resume-pause lifecycle effect a pause-or-dispose result whose cleanup does nothing,
 * while holding the scope it was built with.
 */
package com.obtalio.adults.ui.account

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class RenewPauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Intentionally empty.
        @Suppress("UNUSED_EXPRESSION")
        scope
    }
}
