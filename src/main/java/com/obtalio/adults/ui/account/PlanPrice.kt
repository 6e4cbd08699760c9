package com.obtalio.adults.ui.account

/**
 * The price of the signed-in member's plan.
 */
sealed interface PlanPrice {
    /** The fetch is in flight. */
    data object Loading : PlanPrice

    /**
     * The plan is priced in [currency], with [amountMinor] in minor units, for [months] months.
     */
    data class Quoted(val amountMinor: Long, val currency: String, val months: Int) : PlanPrice

    /**
     * No price is available for the member.
     */
    data object Unavailable : PlanPrice
}
