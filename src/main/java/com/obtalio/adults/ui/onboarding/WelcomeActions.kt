package com.obtalio.adults.ui.onboarding

/**
 * Data-class equality here compares the four lambda instances, not their behaviour.
 */
data class WelcomeActions(
    val onStart: () -> Unit,
    val onAskDeactivate: () -> Unit,
    val onDismissDeactivate: () -> Unit,
    val onConfirmDeactivate: () -> Unit,
)
