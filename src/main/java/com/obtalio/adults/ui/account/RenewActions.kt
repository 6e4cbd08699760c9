package com.obtalio.adults.ui.account

/**
 * Callbacks for the renewal screen.
 */
data class RenewActions(
    val onBack: () -> Unit,
    val onSelectPlan: (CheckoutPlan) -> Unit,
    val onPay: (String) -> Unit,
    val onCouponEdited: () -> Unit,
    val onCheckNow: () -> Unit,
    val onAbandon: () -> Unit,
    val onRedeem: (code: String) -> Unit,
    val onRedeemEdited: () -> Unit,
)
