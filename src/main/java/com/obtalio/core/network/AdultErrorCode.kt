/*
 * Maps the server's refusal codes to constants by case-insensitive name match. Each constant's
 * name is therefore its wire code, and renaming one changes what the app recognises.
 */
package com.obtalio.core.network

/**
 * The refusal codes the app acts on. On the wire each is its name in lower case, in the `code`
 * field of a refusal's body (`{"code":"email_taken"}`).
 */
enum class AdultErrorCode {
    INVALID_CREDENTIALS,
    INVALID_PHONE,
    EMAIL_TAKEN,
    EMAIL_IN_USE_BY_SHIELD,
    DEVICE_REGISTERED,
    DEVICE_ACTIVE_ELSEWHERE,
    ACCOUNT_BOUND_TO_OTHER_DEVICE,
    COUPON_UNKNOWN,
    COUPON_INACTIVE,
    COUPON_EXPIRED,
    COUPON_WRONG_PRODUCT,
    COUPON_MIN_DEVICES,
    COUPON_EXHAUSTED,
    ;

    /**
     * Scans entries linearly, and an empty or unknown string yields null.
     */
    companion object {
        /** The code named by [raw], ignoring case; null for a code the app does not know. */
        fun of(raw: String): AdultErrorCode? = entries.firstOrNull { it.name.equals(raw, ignoreCase = true) }
    }
}
