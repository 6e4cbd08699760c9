package com.obtalio.adults.ui.account

/**
 * The quoted prices for the two plans. The yearly saving is computed from the
 * two quotes rather than being a fixed value.
 */
data class PlanPrices(
    val monthly: PlanPrice = PlanPrice.Loading,
    val yearly: PlanPrice = PlanPrice.Loading,
) {
    /** Read a plan's quote. */
    operator fun get(plan: CheckoutPlan): PlanPrice = when (plan) {
        CheckoutPlan.MONTHLY -> monthly
        CheckoutPlan.YEARLY -> yearly
    }

    /** A copy with [plan]'s quote replaced. */
    fun with(plan: CheckoutPlan, price: PlanPrice): PlanPrices = when (plan) {
        CheckoutPlan.MONTHLY -> copy(monthly = price)
        CheckoutPlan.YEARLY -> copy(yearly = price)
    }

    /**
     * The yearly saving in minor-units: `monthly × (yearly months / monthly months)
     * − yearly`. Null unless both plans are quoted in the same currency, both month
     * counts are positive, the yearly count is a whole multiple of the monthly one,
     * and the saving is positive.
     */
    fun yearlySavingMinor(): Long? {
        val monthlyQuoted = monthly as? PlanPrice.Quoted ?: return null
        val yearlyQuoted = yearly as? PlanPrice.Quoted ?: return null
        if (monthlyQuoted.currency != yearlyQuoted.currency) return null
        val months = monthlyQuoted.months
        val yearlyMonths = yearlyQuoted.months
        // A positive monthly count avoids division by zero, and the multiple check keeps the
        // integer division exact.
        if (months <= 0 || yearlyMonths <= 0 || yearlyMonths % months != 0) return null
        // Example: 500 for 1 month and 5000 for 12 months gives 500 × 12 − 5000 = 1000.
        val saving = monthlyQuoted.amountMinor * (yearlyMonths / months) - yearlyQuoted.amountMinor
        // A yearly plan costing the same or more yields null rather than zero.
        return saving.takeIf { it > 0 }
    }
}
