package com.obtalio.core.design.components

/**
 * The state of the forgot-password flow.
 *
 * @property codeSent True once a code has been sent.
 * @property busy True while the flow is busy.
 * @property refusal The latest refusal, or null.
 */
data class ForgotPasswordState(
    val codeSent: Boolean = false,
    val busy: Boolean = false,
    val refusal: ForgotRefusal? = null,
)
