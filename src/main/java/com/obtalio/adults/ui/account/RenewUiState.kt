package com.obtalio.adults.ui.account

/** State shown by the Renew screen. */
data class RenewUiState(
    val online: Boolean = true,
    val expiresAtMs: Long? = null,
    val protectionOn: Boolean = false,
)
