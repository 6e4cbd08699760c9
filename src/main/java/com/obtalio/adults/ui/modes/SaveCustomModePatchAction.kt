/*
 * Wraps one custom-mode edit, with the row, both bodies and now fixed at construction and
 * forwarded together.
 */
package com.obtalio.adults.ui.modes

import com.obtalio.core.data.db.entity.CustomModeEntity

/**
 * Patches [row]'s local row via [ModesViewModel.customModes].
 */
internal class SaveCustomModePatchAction(
    private val model: ModesViewModel,
    private val row: CustomModeEntity,
    private val createBody: String,
    private val patchBody: String,
    private val now: Long,
) {
    suspend operator fun invoke() {
        // Passes createBody as well as patchBody, in that order.
        model.customModes.saveEdit(row, createBody, patchBody, now)
    }
}
