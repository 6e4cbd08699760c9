package com.obtalio.adults.ui.rules

import com.obtalio.core.data.db.entity.RuleEntity

/**
 * The hours an app is blocked in, read off a [RuleEntity], as minutes
 * after midnight.
 */
data class BlockHours(val startMin: Int, val endMin: Int) {

    /** True when both ends lie within a day and differ from each other. */
    val valid: Boolean get() = startMin in MINUTES && endMin in MINUTES && startMin != endMin

    companion object {

        /**
         * 0..1439, every minute of one day.
         */
        private val MINUTES = 0..(24 * 60 - 1)

        /** Null for a rule with no hours of its own, or with invalid ones. */
        fun of(rule: RuleEntity): BlockHours? {
            val start = rule.windowStartMin ?: return null
            val end = rule.windowEndMin ?: return null
            // Start may be later than end. For example, 1320 to 420 (22:00 to 07:00) is valid, but
            // equal ends give null.
            return BlockHours(start, end).takeIf { it.valid }
        }
    }
}
