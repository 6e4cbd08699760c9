package com.obtalio.adults.ui.account

/** Localized messages for the outcomes of a password change. */
data class PasswordMessages(
    val saved: String,
    val tooShort: String,
    val wrongCurrent: String,
    val offline: String,
    val failed: String,
)
