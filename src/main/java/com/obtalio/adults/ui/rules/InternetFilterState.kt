package com.obtalio.adults.ui.rules

import com.obtalio.core.network.dto.NetworkChoiceView

/**
 * Internet filter screen state: the protection entries as the backend
 * registry reports them. [failed] marks a load that failed while nothing
 * was shown yet.
 */
data class InternetFilterState(
    val loading: Boolean = false,
    val failed: Boolean = false,
    val choices: List<NetworkChoiceView> = emptyList(),
    val toast: String? = null,
)
