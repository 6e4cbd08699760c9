package com.obtalio.adults.ui.account

/** The phases of the renew checkout flow as the client sees them. */
sealed interface CheckoutPhase {
    /** Before the user has asked. */
    data object Idle : CheckoutPhase

    /** The create call is in flight. */
    data object Opening : CheckoutPhase

    /** The checkout has been opened and the payment [paymentId] is awaited. */
    data class Waiting(val paymentId: String) : CheckoutPhase

    /** Paid. [expiresAt] is the new coverage end as the server reported it (null for lifetime). */
    data class Paid(val expiresAt: String?) : CheckoutPhase

    /** The payment was declined. */
    data object Declined : CheckoutPhase

    /** The checkout failed; no payment is in flight. */
    data object Failed : CheckoutPhase

    /** The entered coupon code was refused. */
    data object CouponRefused : CheckoutPhase
}
