package com.obtalio.adults.ui.account

/**
 * Grouped callbacks for account screen actions.
 */
data class AccountActions(
    val onOpenRenew: () -> Unit,
    val onOpenSettings: () -> Unit,
    val onOpenProfile: () -> Unit,
    val onSupport: () -> Unit,
    val onDismissToast: () -> Unit,
    val onOpenExport: () -> Unit = {},
    val onOpenImport: () -> Unit = {},
    val onOpenReferral: () -> Unit = {},
    val onOpenDevices: () -> Unit = {},
)
