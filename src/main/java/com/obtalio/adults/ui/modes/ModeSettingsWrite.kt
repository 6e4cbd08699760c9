/*
 * Pairs an updated local settings row with the patch describing that same change.
 */
package com.obtalio.adults.ui.modes

import com.obtalio.core.data.db.entity.ModeSettingsEntity
import com.obtalio.core.network.dto.ModesPatch

data class ModeSettingsWrite(
    val settings: ModeSettingsEntity,
    val patch: ModesPatch,
)
