package com.obtalio.adults.ui.onboarding

/** The input fields the form can have problems with. */
enum class AuthField {
    /**
     * NAME and PHONE are only checked when signing up, not on login.
     */
    NAME,
    EMAIL,
    PHONE,
    PASSWORD,
}
