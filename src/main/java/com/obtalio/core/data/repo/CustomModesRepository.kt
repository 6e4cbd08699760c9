/*
 * Keeps each custom mode row and its outbox entry in step, so every local save or delete writes
 * both in one Room transaction, and a failure leaves neither written. The outbox rows share the
 * mode's clientId, which lets an edit or delete find and rewrite the changes already queued for
 * that mode. The sync state chooses the path. A mode still `pending_create` only ever has its
 * create rewritten or dropped, while any other mode gets a patch or delete appended. After the
 * server answers, adoptServer or markCreateRefused move the row to `synced` or `refused`, and
 * leave the outbox alone.
 */
package com.obtalio.core.data.repo

import androidx.room.withTransaction
import com.obtalio.core.data.ObtalioDatabase
import com.obtalio.core.data.db.entity.CustomModeEntity
import com.obtalio.core.data.db.entity.PendingMutationEntity
import kotlinx.coroutines.flow.Flow

/**
 * Custom modes. Each change lands on the row and queues its outbox row together, keyed by the
 * mode's client id, which the server also keys it by.
 */
class CustomModesRepository(private val db: ObtalioDatabase) {

    private val modes = db.customModeDao()
    /**
     * This is the same outbox that the other repositories write to, and the rows in it are told
     * apart by kind and clientId.
     */
    private val outbox = db.pendingMutationDao()

    fun observeAll(): Flow<List<CustomModeEntity>> = modes.observeAll()

    suspend fun all(): List<CustomModeEntity> = modes.all()

    suspend fun byClientId(clientId: String): CustomModeEntity? = modes.byClientId(clientId)

    /** Stores a new mode and queues its create, [createBody]. */
    suspend fun saveNew(row: CustomModeEntity, createBody: String, nowMs: Long) {
        db.withTransaction {
            modes.upsert(row)
            outbox.insert(PendingMutationEntity(kind = CREATE, payload = createBody, clientId = row.clientId, createdAt = nowMs))
        }
    }

    /**
     * Stores an edited mode. One the server doesn't have yet gets its queued create replaced by
     * [createBody]; any other queues [patchJson].
     */
    suspend fun saveEdit(row: CustomModeEntity, createBody: String, patchJson: String, nowMs: Long) {
        db.withTransaction {
            modes.upsert(row)
            // The branch reads the state of the incoming row, not the stored one, so the caller
            // must pass the state the mode has now. For example, a row still `pending_create` has
            // its create payload swapped for createBody and never queues a patch.
            if (row.syncState == PENDING_CREATE) {
                outbox.replaceQueued(PendingMutationEntity(kind = CREATE, payload = createBody, clientId = row.clientId, createdAt = nowMs))
            } else {
                outbox.insert(PendingMutationEntity(kind = PATCH, payload = patchJson, clientId = row.clientId, createdAt = nowMs))
            }
        }
    }

    /**
     * Removes [mode] and its queued changes. One the server doesn't have yet is simply dropped;
     * any other queues its delete.
     */
    suspend fun deleteLocal(mode: CustomModeEntity) {
        db.withTransaction {
            // The mode's queued rows are cleared first, so no stale create or patch can be sent
            // after the delete.
            outbox.deleteByClientId(mode.clientId)
            modes.delete(mode.clientId)
            // If the mode was never created on the server, removing it locally is enough and no
            // delete is queued.
            if (mode.syncState != PENDING_CREATE) {
                outbox.insert(
                    PendingMutationEntity(kind = DELETE, payload = "{}", clientId = mode.clientId, createdAt = System.currentTimeMillis()),
                )
            }
        }
    }

    /** The server created mode [clientId] as [serverId]. */
    suspend fun adoptServer(clientId: String, serverId: String) {
        // If no row exists for clientId, nothing happens, and the outbox is never touched here.
        modes.byClientId(clientId)?.let { modes.upsert(it.copy(serverId = serverId, syncState = SYNCED)) }
    }

    /** The server refused to create mode [clientId]; the next policy mirror drops it. */
    suspend fun markCreateRefused(clientId: String) {
        modes.byClientId(clientId)?.let { modes.upsert(it.copy(syncState = REFUSED)) }
    }

    /**
     * These strings are written into rows, so renaming one leaves existing rows holding the old
     * text.
     */
    private companion object {
        const val CREATE = "create_custom_mode"
        const val PATCH = "patch_custom_mode"
        const val DELETE = "delete_custom_mode"
        const val PENDING_CREATE = "pending_create"
        const val SYNCED = "synced"
        const val REFUSED = "refused"
    }
}
