package com.obtalio.adults.ui.model

import com.obtalio.core.data.RuleLock
import com.obtalio.core.design.components.appRowLabel

/**
 * One enforcement rule on screen.
 *
 * A LIMIT row shows "N minutes a day" with used/remaining minutes. A BLOCK row is a
 * timed block and shows its deadline when one is set.
 *
 * The lock reads go through the shared [RuleLock] rule.
 */
data class RuleUi(
    val id: String,
    val target: String,
    val label: String,
    val iconPng: ByteArray?,
    val isSite: Boolean,
    val isLimit: Boolean,
    /** Daily ceiling for a limit rule; null when there is none. */
    val minutesPerDay: Int? = null,
    /** Minutes used today; meaningful only when [minutesPerDay] is set. */
    val usedMinutes: Int = 0,
    val mandatory: Boolean = false,
    /** Lock end for a limit rule. */
    val lockedUntilMs: Long? = null,
    /** Timed-block deadline; null when open-ended. */
    val blockUntilMs: Long? = null,
    val lifetime: Boolean = false,
    val installed: Boolean = true,
    /** Daily hours window (minutes of day). */
    val windowStartMin: Int? = null,
    val windowEndMin: Int? = null,
) {
    /** True when both ends of the hours window are set. */
    val hasHours: Boolean get() = windowStartMin != null && windowEndMin != null

    /** The one deadline to render (limit or block); null = nothing showable (open-ended). */
    val lockDeadlineMs: Long? get() = RuleLock.deadlineOf(isLimit, lockedUntilMs, blockUntilMs)

    /**
     * This delegates to RuleLock so this screen agrees with other readers of the same lock fields.
     */
    fun isLocked(nowMs: Long): Boolean =
        RuleLock.isLocked(isLimit, mandatory, lifetime, lockedUntilMs, blockUntilMs, nowMs)

    /** A timed block whose deadline has passed. */
    fun isEndedBlock(nowMs: Long): Boolean =
        !isLimit && !lifetime && blockUntilMs != null && blockUntilMs <= nowMs

    /**
     * Sites show their raw target. Apps fall back to unknownApp through appRowLabel.
     */
    fun shownName(unknownApp: String): String =
        if (isSite) target else appRowLabel(target, label, unknownApp)

    /**
     * For example, a 30-minute cap with 45 used gives 0, never a negative. It is null when there
     * is no cap.
     */
    fun remainingMinutes(): Int? = minutesPerDay?.minus(usedMinutes)?.coerceAtLeast(0)

    /** Share of the daily limit used, 0f..1f; null when there is no positive limit. */
    fun usedFraction(): Float? {
        val cap = minutesPerDay ?: return null
        // A zero or negative cap returns null rather than dividing into an infinite or NaN share.
        if (cap <= 0) return null
        // For example, 15 used of a 60-minute cap gives 0.25. Use beyond the cap is clamped to 1f.
        return (usedMinutes.toFloat() / cap).coerceIn(0f, 1f)
    }

    // The icon bytes are compared by content, not by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RuleUi) return false
        return id == other.id && target == other.target && label == other.label &&
            isSite == other.isSite && isLimit == other.isLimit &&
            minutesPerDay == other.minutesPerDay && usedMinutes == other.usedMinutes &&
            mandatory == other.mandatory && lockedUntilMs == other.lockedUntilMs &&
            blockUntilMs == other.blockUntilMs && lifetime == other.lifetime &&
            installed == other.installed && windowStartMin == other.windowStartMin &&
            windowEndMin == other.windowEndMin && iconPng.contentEquals(other.iconPng)
    }

    /**
     * The hash must use contentHashCode to agree with the content-based equals. The window fields
     * are left out, which still keeps equal rules hashing equally.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + target.hashCode()
        result = 31 * result + label.hashCode()
        result = 31 * result + isSite.hashCode()
        result = 31 * result + isLimit.hashCode()
        result = 31 * result + (minutesPerDay ?: 0)
        result = 31 * result + usedMinutes
        result = 31 * result + mandatory.hashCode()
        result = 31 * result + (lockedUntilMs?.hashCode() ?: 0)
        result = 31 * result + (blockUntilMs?.hashCode() ?: 0)
        result = 31 * result + lifetime.hashCode()
        result = 31 * result + installed.hashCode()
        result = 31 * result + (iconPng?.contentHashCode() ?: 0)
        return result
    }
}
