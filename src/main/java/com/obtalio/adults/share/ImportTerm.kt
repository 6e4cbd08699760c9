package com.obtalio.adults.share

import com.obtalio.adults.ui.rules.BlockTerm

sealed interface ImportTerm {
    data class Days(val days: Int) : ImportTerm
    data object Optional : ImportTerm

    private companion object {
        /**
         * Long, so days times this is computed in Long and cannot overflow Int; 3 days gives
         * 259,200.
         */
        const val SECONDS_PER_DAY = 86_400L
    }

    /** The block term this choice stands for. */
    val blockTerm: BlockTerm
        get() = when (this) {
            Optional -> BlockTerm.Optional
            is Days -> BlockTerm.Until(days * SECONDS_PER_DAY)
        }

    /** The days of a [Days] choice, or null for any other choice. */
    val commitDays: Int?
        get() = (this as? Days)?.days
}
