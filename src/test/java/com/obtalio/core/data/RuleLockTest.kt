/*
 * Checks RuleLock.isLocked across lifetime, mandatory and optional rules, and which deletes and
 * upserts RuleMirror.plan picks when the incoming policy is merged into local rules.
 */
package com.obtalio.core.data

import com.obtalio.core.data.db.entity.RuleEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RuleLockTest {

    @Test
    fun lifetimeAlwaysMandatoryUntilItsEndOptionalNever() {
        // A lifetime rule is locked even when not mandatory.
        assertTrue(RuleLock.isLocked(false, false, true, null, null, 10L))
        // A limit's end is its lock; a block's is its own end.
        assertTrue(RuleLock.isLocked(true, true, false, 20L, null, 10L))
        // At now equal to the end the lock is already over.
        assertFalse(RuleLock.isLocked(true, true, false, 20L, null, 20L))
        // For a block, an end of 5 already passed unlocks it despite a lock until 20.
        assertFalse(RuleLock.isLocked(false, true, false, 20L, 5L, 10L))
        // A mandatory block with no end stays locked.
        assertTrue(RuleLock.isLocked(false, true, false, null, null, 10L))
        assertFalse(RuleLock.isLocked(false, false, false, 20L, 20L, 10L))
    }

    @Test
    fun theMirrorSparesRulesWithQueuedChanges() {
        fun rule(id: String, state: String = "synced", min: Int? = null) =
            RuleEntity(id, "limit_app", "app", id, min, false, createdAt = 0L, syncState = state)
        // Only synced rows are touched: "client:new" and "edited" keep their queued changes,
        // "same" needs no write, "gone" is missing from the incoming rows and "fresh" is new.
        val plan = RuleMirror.plan(
            local = listOf(rule("gone"), rule("client:new", "pending_create"), rule("edited", "pending_patch"), rule("same")),
            incoming = listOf(rule("edited", min = 5), rule("same"), rule("fresh")),
        )
        assertEquals(listOf("gone"), plan.deleteIds)
        assertEquals(listOf("fresh"), plan.upserts.map { it.id })
    }
}
