package com.obtalio.adults.ui.home

/** Intents out of Home. */
data class HomeActions(
    val onOpenMode: (ModeTarget) -> Unit,
    val onOpenRules: () -> Unit,
    val onRenew: () -> Unit,
    val onGrantUsage: () -> Unit,
    val onEndSession: () -> Unit,
    val onDismissToast: () -> Unit,
    /** Optional refresh intent; null when refreshing is not offered. */
    val onRefresh: (() -> Unit)? = null,
)
