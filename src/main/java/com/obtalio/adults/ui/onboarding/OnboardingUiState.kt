/*
 * Immutable snapshot of the onboarding screen holding form inputs, per-field problems,
 * connectivity and loading flags, permission status and deactivation progress, with defaults
 * describing an empty, online form.
 */
package com.obtalio.adults.ui.onboarding

import com.obtalio.core.network.AdultErrorCode

/**
 * Every property is a val, so each change is made through copy(), which yields a new state.
 */
data class OnboardingUiState(
    val loading: Boolean = false,
    val online: Boolean = true,
    val failed: Boolean = false,
    val loginMode: Boolean = false,
    val name: String = "",
    val email: String = "",
    val phone: String = "",
    val phoneCountry: String = "EG",
    val password: String = "",
    val referralCode: String = "",
    val problems: Map<AuthField, FieldProblem> = emptyMap(),
    val rejection: AdultErrorCode? = null,
    val reattached: Boolean = false,
    val permissions: PermissionState = PermissionState(),
    val canDeactivate: Boolean = false,
    val deactivation: DeactivationPhase = DeactivationPhase.IDLE,
)
