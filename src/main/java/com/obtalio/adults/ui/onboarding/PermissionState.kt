package com.obtalio.adults.ui.onboarding

/**
 * Only usageGranted and restricted feed requiredSatisfied; the other three flags never change it.
 */
data class PermissionState(
    val usageGranted: Boolean = false,
    val restricted: Boolean = false,
    val callScreening: Boolean = false,
    val dnd: Boolean = false,
    val batteryExempt: Boolean = false,
) {
    /** True when usage access is granted and nothing is restricted. */
    val requiredSatisfied: Boolean get() = usageGranted && !restricted
}
