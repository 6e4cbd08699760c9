/*
 * Decides whether a rule is locked from its term flags and its deadline fields. deadlineOf also
 * picks which deadline counts.
 */
package com.obtalio.core.data

/**
 * When a rule is locked against edits and removal: a lifetime rule always, a mandatory one until
 * its deadline, and a mandatory one without a deadline for good. Every reader of the lock fields
 * goes through here, so screens and the repository agree.
 */
object RuleLock {

    /** A limit's lock end, or a block's own end (its lock end when it has none). */
    fun deadlineOf(isLimit: Boolean, lockedUntil: Long?, blockUntil: Long?): Long? =
        if (isLimit) lockedUntil else blockUntil ?: lockedUntil

    /**
     * The && binds before the ||, so lifetime alone locks. A mandatory block with blockUntil null
     * and lockedUntil 5,000 is locked at nowMs 4,000 but not at 5,000, and with no deadline at all
     * it stays locked.
     */
    fun isLocked(
        isLimit: Boolean,
        mandatory: Boolean,
        lifetime: Boolean,
        lockedUntil: Long?,
        blockUntil: Long?,
        nowMs: Long,
    ): Boolean =
        lifetime || mandatory && (deadlineOf(isLimit, lockedUntil, blockUntil) ?: Long.MAX_VALUE) > nowMs
}
