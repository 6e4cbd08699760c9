package com.obtalio.adults.ui.account

import com.obtalio.core.network.dto.AccountDevicesDto

/** What the **Account → Devices** screen renders: the device rows plus the error flag. */
data class DevicesUiState(
    val devices: AccountDevicesDto? = null,
    val loadFailed: Boolean = false,
)
