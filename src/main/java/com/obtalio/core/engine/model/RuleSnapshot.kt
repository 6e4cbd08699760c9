package com.obtalio.core.engine.model

import com.obtalio.core.engine.mode.DailyWindow

/**
 * One active rule, its deadlines resolved.
 *
 * @property id The rule's id.
 * @property target A package name, or a domain for site rules.
 * @property kind Block or daily limit.
 * @property minutesPerDay The daily budget of a limit.
 * @property mandatory Whether the rule is committed.
 * @property blockUntilMs When a temporary block lifts, or null for a block without an end.
 * @property lockedUntilMs When the commitment ends, or null.
 * @property permanent Whether the commitment is for life.
 * @property isSite Whether the target is a site.
 * @property window The daily hours a windowed block holds, or null for all day.
 */
data class RuleSnapshot(
    val id: String,
    val target: String,
    val kind: RuleKind,
    val minutesPerDay: Int? = null,
    val mandatory: Boolean = false,
    val blockUntilMs: Long? = null,
    val lockedUntilMs: Long? = null,
    val permanent: Boolean = false,
    val isSite: Boolean = false,
    val window: DailyWindow? = null,
) {
    /**
     * Whether this is a block in force at [nowMs]: before its end, if it has one, and inside its
     * daily window, if it has one.
     */
    fun isPlainBlock(nowMs: Long): Boolean =
        kind == RuleKind.BLOCK &&
            (blockUntilMs == null || nowMs < blockUntilMs) &&
            (window == null || window.isOpen(nowMs))
}
