package com.obtalio.core.network.dto

import kotlinx.serialization.Serializable

/** `POST checkout/quote` for [plan] ("yearly" or "monthly"). */
@Serializable
data class QuoteBody(val plan: String)

/** The price of a plan: [finalAmountMinor] in minor units of [currency], for [months] months. */
@Serializable
data class QuotePreview(val finalAmountMinor: Long, val currency: String, val months: Int)

/** `POST checkout` for [plan], with an optional [coupon]. */
@Serializable
data class CheckoutBody(val plan: String, val coupon: String? = null)

/** The payment page to open and the payment to watch. */
@Serializable
data class CheckoutSession(val checkoutUrl: String, val paymentId: String)

/** `GET payments/{payment_id}`: [status] "pending", "paid" or "failed"; [expiresAt] once paid. */
@Serializable
data class PaymentStatus(val status: String, val expiresAt: String? = null)

/** `POST referral`: claim another account's [code]. */
@Serializable
data class ReferralClaimBody(val code: String)

/** The account's referral [code] and figures, amounts in minor units. */
@Serializable
data class ReferralSummaryDto(
    val code: String,
    val referredCount: Int,
    val earnedCount: Int,
    val balanceMinor: Int,
    val paidMinor: Int,
    val rewardMinor: Int,
    val hasReferrer: Boolean,
)

/** `POST redeem`: a code in its canonical form. */
@Serializable
data class RedeemBody(val code: String)

/** The membership now runs until [expiresAt]. */
@Serializable
data class RedeemResultDto(val expiresAt: String)
