/*
 * Joins the mode and term lists into one pair, unchanged and unmatched.
 */
package com.obtalio.adults.ui.modes

import com.obtalio.adults.data.ModeTermEntity
import com.obtalio.core.data.db.entity.CustomModeEntity

/** Pairs the custom modes with their terms. */
internal class ModesStateListsPairFunction {
    /**
     * Modes go in first, terms in second.
     */
    operator fun invoke(
        modes: List<CustomModeEntity>,
        terms: List<ModeTermEntity>,
    ): Pair<List<CustomModeEntity>, List<ModeTermEntity>> = modes to terms
}
