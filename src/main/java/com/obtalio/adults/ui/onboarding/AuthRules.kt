package com.obtalio.adults.ui.onboarding

import com.obtalio.adults.R
import com.obtalio.core.network.EmailAddresses
import com.obtalio.core.network.PhoneCountries

/**
 * Name limits apply to the trimmed text, so surrounding spaces never count toward them.
 */
const val MIN_FULL_NAME = 2
const val MAX_FULL_NAME = 120

/** Password length limits; the floor applies only when signing up. */
const val MIN_PASSWORD = 8
const val MAX_PASSWORD = 200

/**
 * The first problem in each field, in the form's reading order and only for
 * fields that are not already acceptable. Empty means "let the request go".
 *
 * Phone is checked for *shape*, not for being a working number.
 */
internal fun authProblems(form: OnboardingUiState): Map<AuthField, FieldProblem> = buildMap {
    // buildMap keeps insertion order, so the map follows the form's reading order.
    if (!form.loginMode) nameProblem(form.name)?.let { put(AuthField.NAME, it) }
    emailProblem(form.email)?.let { put(AuthField.EMAIL, it) }
    if (!form.loginMode) phoneProblem(form.phone, form.phoneCountry)?.let { put(AuthField.PHONE, it) }
    passwordProblem(form.password, signingUp = !form.loginMode)?.let { put(AuthField.PASSWORD, it) }
}

private fun nameProblem(raw: String): FieldProblem? {
    val name = raw.trim()
    return when {
        name.isEmpty() -> FieldProblem.MISSING
        name.length < MIN_FULL_NAME -> FieldProblem.TOO_SHORT
        name.length > MAX_FULL_NAME -> FieldProblem.TOO_LONG
        else -> null
    }
}

private fun emailProblem(raw: String): FieldProblem? {
    val email = raw.trim()
    return when {
        email.isEmpty() -> FieldProblem.MISSING
        !EmailAddresses.isAcceptable(email) -> FieldProblem.MALFORMED
        else -> null
    }
}

/** Blank is its own answer (the field is required) rather than a "bad number". */
private fun phoneProblem(raw: String, country: String): FieldProblem? = when {
    raw.isBlank() -> FieldProblem.MISSING
    // Unlike name and email, the phone is passed as typed; only blankness is tested here.
    PhoneCountries.toE164(raw, country) == null -> FieldProblem.MALFORMED
    else -> null
}

/** Signing up is held to the length floor; logging in is not. */
private fun passwordProblem(password: String, signingUp: Boolean): FieldProblem? = when {
    password.isEmpty() -> FieldProblem.MISSING
    signingUp && password.length < MIN_PASSWORD -> FieldProblem.TOO_SHORT
    // The cap is checked in both modes, so 201 characters fails login as well as sign-up.
    password.length > MAX_PASSWORD -> FieldProblem.TOO_LONG
    else -> null
}

/** String resource describing a field's problem, or null when there is none for it. */
internal fun problemText(field: AuthField, problem: FieldProblem): Int? = when {
    // Every field shares one text for MISSING; TOO_LONG has no text, so it yields null.
    problem == FieldProblem.MISSING -> R.string.perm_required
    field == AuthField.NAME && problem == FieldProblem.TOO_SHORT -> R.string.auth_name_short
    field == AuthField.EMAIL && problem == FieldProblem.MALFORMED -> R.string.auth_email_invalid
    field == AuthField.PASSWORD && problem == FieldProblem.TOO_SHORT -> R.string.auth_password_short
    field == AuthField.PHONE && problem == FieldProblem.MALFORMED -> R.string.auth_phone_invalid
    else -> null
}
