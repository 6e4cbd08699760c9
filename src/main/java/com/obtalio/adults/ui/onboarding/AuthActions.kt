package com.obtalio.adults.ui.onboarding

/**
 * Callbacks for the auth form. Referral, phone country and forgot default to doing nothing.
 */
internal data class AuthActions(
    val onBack: () -> Unit, val onName: (String) -> Unit, val onEmail: (String) -> Unit,
    val onPhone: (String) -> Unit, val onPassword: (String) -> Unit,
    val onSubmit: () -> Unit, val onToggleMode: () -> Unit,
    val onReferral: (String) -> Unit = {}, val onPhoneCountry: (String) -> Unit = {},
    val onForgot: () -> Unit = {},
)
