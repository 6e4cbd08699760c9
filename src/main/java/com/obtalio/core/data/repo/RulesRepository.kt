/*
 * Manages rules through a syncState of `pending_create`, `pending_patch`, `pending_delete` or
 * `refused`. editLocal and deleteLocal first check the stored rule, inside the transaction, and
 * refuse to act when it is missing or locked. Otherwise they choose between rewriting the unsent
 * create and queuing a patch or delete. The adopt, confirm and markRefused methods apply the
 * server's answer to a row and remove the matching outbox row by seq, both in one transaction. A
 * rule waiting on its delete is kept as a row but hidden from the active reads.
 */
package com.obtalio.core.data.repo

import androidx.room.withTransaction
import com.obtalio.core.data.ObtalioDatabase
import com.obtalio.core.data.RuleLock
import com.obtalio.core.data.db.entity.PendingMutationEntity
import com.obtalio.core.data.db.entity.RuleEntity
import kotlinx.coroutines.flow.Flow

/**
 * The rules. A change made here lands on the row at once and queues its outbox row in the same
 * transaction; the outbox drain then adopts the server's answer, or marks the rule refused.
 */
class RulesRepository(private val db: ObtalioDatabase) {

    private val rules = db.ruleDao()
    private val outbox = db.pendingMutationDao()

    /** Every rule but those whose removal is on its way, reactively. */
    fun observeActive(): Flow<List<RuleEntity>> = rules.observeExcept(PENDING_DELETE)

    /**
     * This is a one-shot read with the same filter as observeActive.
     */
    suspend fun listActive(): List<RuleEntity> = rules.listExcept(PENDING_DELETE)

    suspend fun byId(id: String): RuleEntity? = rules.byId(id)

    /** Stores a new [rule] as `pending_create` and queues its [kind] create. */
    suspend fun createLocal(rule: RuleEntity, kind: String, payloadJson: String, deviceTime: Long) {
        db.withTransaction {
            // The state is forced to `pending_create` whatever the caller passed in, and the
            // rule's id becomes the outbox clientId.
            rules.upsert(rule.copy(syncState = PENDING_CREATE))
            outbox.insert(PendingMutationEntity(kind = kind, payload = payloadJson, clientId = rule.id, createdAt = deviceTime))
        }
    }

    /**
     * Stores [updated] unless the stored rule is locked at [editedAt] (then false). A rule the
     * server doesn't have yet gets its queued create replaced by [createPayload]; any other rule
     * queues [patchPayload].
     */
    suspend fun editLocal(
        updated: RuleEntity,
        createKind: String,
        createPayload: String,
        patchPayload: String,
        createdAt: Long,
        editedAt: Long,
    ): Boolean = db.withTransaction {
        // The stored row is read inside the transaction, so the lock check and the write see the
        // same data. The lock is judged on the stored fields, so lock values carried in updated
        // never affect this edit.
        val stored = rules.byId(updated.id)
        // A rule that is missing and a rule that is locked both return false, and nothing is
        // written.
        if (stored == null || stored.isLocked(editedAt)) return@withTransaction false
        if (stored.syncState == PENDING_CREATE) {
            rules.upsert(updated.copy(syncState = PENDING_CREATE))
            // The rewritten create is stamped with createdAt, while a patch is stamped with
            // editedAt.
            outbox.replaceQueued(PendingMutationEntity(kind = createKind, payload = createPayload, clientId = stored.id, createdAt = createdAt))
        } else {
            // Any rule not `pending_create` takes this branch, whether it is synced, refused or
            // already pending a patch, and each such edit appends another patch.
            rules.upsert(updated.copy(syncState = PENDING_PATCH))
            outbox.insert(PendingMutationEntity(kind = PATCH_RULE, payload = patchPayload, clientId = stored.id, createdAt = editedAt))
        }
        true
    }

    /**
     * Removes rule [id] unless it is locked at [nowMs] (then false). Its queued changes go; a rule
     * the server doesn't have yet is simply dropped, any other is hidden and queues [kind].
     */
    suspend fun deleteLocal(id: String, kind: String, payloadJson: String, createdAt: Long, nowMs: Long): Boolean =
        db.withTransaction {
            val stored = rules.byId(id)
            if (stored == null || stored.isLocked(nowMs)) return@withTransaction false
            // Every queued row for the rule is dropped, pending patches included, before the
            // removal is decided.
            outbox.deleteByClientId(id)
            if (stored.syncState == PENDING_CREATE) {
                // The server never had this rule, so the row is deleted outright and nothing is
                // queued.
                rules.deleteByIds(listOf(id))
            } else {
                // The row stays stored but hidden until confirmDeleted removes it.
                rules.upsert(stored.copy(syncState = PENDING_DELETE))
                outbox.insert(PendingMutationEntity(kind = kind, payload = payloadJson, clientId = id, createdAt = createdAt))
            }
            true
        }

    /** The server created rule [clientId] as [rule] (its own id): the row takes it, outbox row [seq] goes. */
    suspend fun adoptServerRule(clientId: String, rule: RuleEntity, seq: Long) {
        db.withTransaction {
            // The client-id row is deleted before the server's rule is stored. If the two ids
            // happen to match, the upsert therefore wins, whereas deleting afterwards would remove
            // the server's row.
            rules.deleteByIds(listOf(clientId))
            rules.upsert(rule)
            outbox.deleteBySeq(seq)
        }
    }

    /** The server patched [rule]: the row takes the server's version, outbox row [seq] goes. */
    suspend fun adoptPatched(rule: RuleEntity, seq: Long) {
        db.withTransaction {
            rules.upsert(rule)
            outbox.deleteBySeq(seq)
        }
    }

    /** The server removed rule [clientId]: the row and outbox row [seq] go. */
    suspend fun confirmDeleted(clientId: String, seq: Long) {
        db.withTransaction {
            rules.deleteByIds(listOf(clientId))
            outbox.deleteBySeq(seq)
        }
    }

    /**
     * The server refused outbox row [seq]: it goes, and rule [clientId], if stored, is marked
     * `refused` with [code] until the next policy mirror settles it.
     */
    suspend fun markRefused(clientId: String, code: String, seq: Long) {
        db.withTransaction {
            // If the rule is no longer stored, only the outbox row is removed.
            rules.byId(clientId)?.let { rules.upsert(it.copy(syncState = REFUSED, refusedCode = code)) }
            outbox.deleteBySeq(seq)
        }
    }

    /**
     * The lock check takes the rule's kind as a flag that is true only for `limit_app`, plus the
     * stored lock fields and the current time.
     */
    private fun RuleEntity.isLocked(nowMs: Long): Boolean =
        RuleLock.isLocked(kind == KIND_LIMIT, mandatory, lifetime, lockedUntilServer, blockUntilServer, nowMs)

    /**
     * These strings are stored in rule and outbox rows, so changing one leaves existing rows on
     * the old text.
     */
    private companion object {
        const val PENDING_CREATE = "pending_create"
        const val PENDING_PATCH = "pending_patch"
        const val PENDING_DELETE = "pending_delete"
        const val REFUSED = "refused"
        const val PATCH_RULE = "patch_rule"
        const val KIND_LIMIT = "limit_app"
    }
}
