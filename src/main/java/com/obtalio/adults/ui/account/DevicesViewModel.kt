package com.obtalio.adults.ui.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.obtalio.adults.network.AdultsApi
import com.obtalio.core.network.ApiCall
import com.obtalio.core.network.ApiResult

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DevicesViewModel @Inject constructor(
    private val api: AdultsApi,
) : ViewModel() {

    private val mutable = MutableStateFlow(DevicesUiState())
    /** The device rows for the **Devices** screen. */
    val state: StateFlow<DevicesUiState> = mutable.asStateFlow()

    fun load() {
        // The coroutine is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            // Keep the last known device list across a failure (never blank the list under an
            // error); the flag is set only when there is nothing cached to show.
            when (val result = ApiCall.execute { api.devices() }) {
                is ApiResult.Success -> mutable.update { DevicesUiState(devices = result.value) }
                else -> mutable.update {
                    // Devices are kept, so a failure after any success leaves loadFailed false. A
                    // success replaces the whole state, which clears an earlier flag.
                    it.copy(
                        loadFailed = it.devices == null,
                    )
                }
            }
        }
    }
}
