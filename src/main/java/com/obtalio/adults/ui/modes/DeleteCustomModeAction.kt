/*
 * Captures a view model and one entity, then deletes on invoke.
 */
package com.obtalio.adults.ui.modes

import com.obtalio.core.data.db.entity.CustomModeEntity

/**
 * Deletes [existing]'s local row.
 */
internal class DeleteCustomModeAction(
    private val model: ModesViewModel,
    private val existing: CustomModeEntity,
) {
    suspend operator fun invoke() {
        // Every call passes the same captured entity.
        model.customModes.deleteLocal(existing)
    }
}
