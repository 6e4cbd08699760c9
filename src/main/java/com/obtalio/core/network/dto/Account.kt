/*
 * Holds the kotlinx-serialization request and response bodies of the account calls: device
 * check-in, onboarding, login, password reset and change, profile edits, and reading the account
 * and its devices. A device first checks in with its hardware digest to get a token, and
 * onboarding or login then bind that device to an account. Login may hand out a replacement token.
 * A field with a default may be missing from incoming JSON, while one without a default must be
 * present, or decoding throws.
 */
package com.obtalio.core.network.dto

import kotlinx.serialization.Serializable

/** `POST checkin`: the device names itself by its hardware [digest] and provisioning [channel]. */
@Serializable
data class CheckinBody(val digest: String, val channel: String? = null)

/** The device token every later call carries. */
@Serializable
data class CheckinResponse(val token: String)

/** `POST onboard`: a new account, bound to the calling device. [phone] is E.164. */
@Serializable
data class OnboardBody(
    val name: String,
    val email: String,
    val phone: String,
    val password: String,
    val digest: String,
    val zoneId: String? = null,
)

/** [reattached]: the device was bound to an account before and now moved to the new one. */
@Serializable
data class OnboardResponse(val reattached: Boolean)

/** `POST login`: binds the calling device to an existing account. */
@Serializable
data class LoginBody(val email: String, val password: String, val zoneId: String? = null)

/** [token]: the device token to use from now on, when the server hands out one. */
@Serializable
data class LoginResponse(val token: String? = null)

/** `POST password/forgot`: e-mail a reset code. */
@Serializable
data class PasswordForgotBody(val email: String)

/** `POST password/reset`: the e-mailed [code] sets [newPassword]. */
@Serializable
data class PasswordResetBody(val email: String, val code: String, val newPassword: String)

/** `PATCH me/password`. */
@Serializable
data class PasswordChange(val current: String, val next: String)

/** `PATCH me/profile`: each non-null field replaces the stored one; [avatarB64] is image bytes. */
@Serializable
data class ProfilePatch(val name: String?, val phone: String?, val avatarB64: String?)

/** `GET me`: the account, when its protection began, and its trial. */
@Serializable
data class MeView(val user: User, val protection: Protection, val trial: Trial? = null) {
    /**
     * Only avatarUrl may be missing from the answer; name, email and phone are required.
     */
    @Serializable
    data class User(val name: String, val email: String, val phone: String, val avatarUrl: String? = null)

    /**
     * An absent provisionedAt and an explicit null both read as null, so a null here cannot tell
     * those two apart.
     */
    @Serializable
    data class Protection(val provisionedAt: String? = null)

    /**
     * Unlike the other parts, both trial bounds are required: a trial object without startedAt or
     * endsAt makes the whole MeView fail to decode.
     */
    @Serializable
    data class Trial(val startedAt: String, val endsAt: String)
}

/** `GET me/devices`: the devices of the account [email]. */
@Serializable
data class AccountDevicesDto(val email: String, val devices: List<AccountDeviceDto>)

/** [kind] "phone" or "pc"; [state] "active", "expired", ...; [current]: the calling device. */
@Serializable
data class AccountDeviceDto(
    val kind: String,
    val name: String? = null,
    val current: Boolean,
    val state: String,
    val expiresAt: String? = null,
    val lifetime: Boolean = false,
)
