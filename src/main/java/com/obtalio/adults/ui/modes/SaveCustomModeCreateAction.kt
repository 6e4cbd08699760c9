/*
 * Wraps one custom-mode creation, fixing the row, createBody and now at construction so invoke
 * only forwards them.
 */
package com.obtalio.adults.ui.modes

import com.obtalio.core.data.db.entity.CustomModeEntity

/** Creates [row]'s local row via [ModesViewModel.customModes]. */
internal class SaveCustomModeCreateAction(
    private val model: ModesViewModel,
    private val row: CustomModeEntity,
    private val createBody: String,
    private val now: Long,
) {
    suspend operator fun invoke() {
        // Every call passes the same arguments.
        model.customModes.saveNew(row, createBody, now)
    }
}
