package com.obtalio.adults.sync

import com.obtalio.core.engine.model.AdultState

/**
 * Whether this install can show an earlier sign-up.
 * Kept pure so the decision can be tested on its own.
 */
object EarlierSignUp {

    /**
     * True when onboarding is done, or when a known [state] is neither
     * PENDING nor REMOVED; false when [state] is null.
     */
    fun proven(onboardingDone: Boolean, state: AdultState?): Boolean = when {
        // Finished onboarding wins even when the state is PENDING or REMOVED.
        onboardingDone -> true
        // An unknown state never counts as proven.
        state == null -> false
        else -> state != AdultState.PENDING && state != AdultState.REMOVED
    }
}
