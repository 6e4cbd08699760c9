package com.obtalio.adults.ui.account

/**
 * The referral sheet's four rejection messages, one for each cause.
 */
data class ReferralMessages(
    val unknown: String,
    val own: String,
    val already: String,
    val offline: String,
)
