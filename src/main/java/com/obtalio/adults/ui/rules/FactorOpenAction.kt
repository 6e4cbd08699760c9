package com.obtalio.adults.ui.rules

import com.obtalio.core.data.db.entity.FactorTermEntity

/** Opens the factor sheet for one security surface. */
internal class FactorOpenAction(
    private val onOpen: (OpenSheet) -> Unit,
    private val term: FactorTermEntity,
) : () -> Unit {
    /**
     * Passes the whole term entity to the sheet, not only its key.
     */
    override fun invoke() = onOpen(OpenSheet.Factor(term))
}
