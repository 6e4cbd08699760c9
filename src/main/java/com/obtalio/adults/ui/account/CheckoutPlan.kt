package com.obtalio.adults.ui.account

/** The plans a checkout can buy, each with its wire name. */
enum class CheckoutPlan(val wire: String) { YEARLY("yearly"), MONTHLY("monthly") }
