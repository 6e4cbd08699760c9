package com.obtalio.adults.ui

import com.obtalio.adults.ui.modes.PickerTarget

/**
 * Route constants for the adults navigation graph.
 */
object AdultsRoutes {
    // Onboarding
    const val WELCOME = "onboarding/welcome"
    const val AUTH = "onboarding/auth"
    const val PERMISSIONS = "onboarding/permissions"

    // Main shell tabs
    const val HOME = "home"
    const val MODES = "modes"
    const val RULES = "rules"
    const val ACCOUNT = "account"
    /**
     * REPORTS is declared further down, but as a const val it is inlined, so the list never holds
     * null. Making it a plain val would break that.
     */
    val TABS = listOf(HOME, MODES, RULES, REPORTS, ACCOUNT)

    // Mode setup screens
    const val STRICT_SETUP = "modes/strict"
    const val SLEEP_SETUP = "modes/sleep"
    // Custom mode creation
    const val CUSTOM_MODE_NEW = "modes/custom/new"

    // Generic mode app picker. target = lowercased picker target name
    const val APP_PICKER = "modes/picker/{target}"
    const val ARG_TARGET = "target"
    /**
     * Fills the {target} slot of APP_PICKER. The name is lowercased, so code reading ARG_TARGET
     * gets the lowercase form, not the enum name.
     */
    fun appPicker(target: PickerTarget) = "modes/picker/${target.name.lowercase()}"

    // Editing an existing custom mode by its clientId
    const val CUSTOM_MODE_EDIT = "modes/custom/{clientId}"

    // Account screens
    const val PROFILE = "account/profile"
    const val SETTINGS = "account/settings"
    const val PERMISSIONS_SETTINGS = "account/permissions"
    const val DEVICES = "account/devices"
    const val SETUP_EXPORT = "account/export"
    const val SETUP_IMPORT = "account/import"
    const val RENEW = "account/renew"
    const val REFERRAL = "account/referral"

    const val NOT_MANAGED = "notManaged"

    // Reports screen
    const val REPORTS = "reports"
}
