package com.obtalio.adults.ui.rules

import com.obtalio.core.network.dto.NetworkChoiceView

/** Opens the network sheet for one network choice. */
internal class NetworkOpenAction(
    private val onOpen: (OpenSheet) -> Unit,
    private val choice: NetworkChoiceView,
) : () -> Unit {
    /**
     * Passes the whole network choice to the sheet unchanged.
     */
    override fun invoke() = onOpen(OpenSheet.Network(choice))
}
