package com.obtalio.adults.ui.rules

/** The security-factor surfaces. */
internal object SecurityFactors {
    /** Display order of the surfaces. */
    val ORDER = listOf(
        "lock_factory_reset",
        "lock_safe_boot",
        "lock_adb",
        "lock_unknown_sources",
        "lock_add_user",
        "lock_managed_profile",
        "lock_clone_apps",
        "lock_private_space",
        "lock_date_time",
    )
}
