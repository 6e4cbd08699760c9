/*
 * Gives direct access to the shared outbox. The drain reads a batch with oldest, then for each row
 * calls remove on success or recordFailure when the send fails. enqueue always appends a new row
 * and returns its seq. enqueueLatest goes through replaceQueued instead, so a newer change can
 * stand in for one still queued under the same clientId.
 */
package com.obtalio.core.data.repo

import androidx.room.withTransaction
import com.obtalio.core.data.ObtalioDatabase
import com.obtalio.core.data.db.entity.PendingMutationEntity
import kotlinx.coroutines.flow.Flow

/** The outbox of changes waiting to reach the server, drained oldest first. */
class OutboxRepository(private val db: ObtalioDatabase) {

    private val outbox = db.pendingMutationDao()

    suspend fun oldest(limit: Int): List<PendingMutationEntity> = outbox.oldest(limit)

    suspend fun remove(seq: Long) {
        // Removes one row by its seq, the key that oldest returns for each row.
        outbox.deleteBySeq(seq)
    }

    /** Counts a failed send of row [seq], with its [reason]. */
    suspend fun recordFailure(seq: Long, reason: String) {
        outbox.recordFailure(seq, reason)
    }

    /** Queues a [kind] change; returns its seq. */
    suspend fun enqueue(kind: String, payloadJson: String, clientId: String, createdAt: Long): Long =
        outbox.insert(PendingMutationEntity(kind = kind, payload = payloadJson, clientId = clientId, createdAt = createdAt))

    /** Queues a [kind] change in place of any still queued for [clientId]. */
    suspend fun enqueueLatest(kind: String, payloadJson: String, clientId: String, createdAt: Long): Long =
        db.withTransaction {
            // The replacement runs inside a transaction, so its work commits as one unit, and the
            // returned value is what replaceQueued gives back.
            outbox.replaceQueued(PendingMutationEntity(kind = kind, payload = payloadJson, clientId = clientId, createdAt = createdAt))
        }

    /** How many rows wait, reactively. */
    fun observeDepth(): Flow<Int> = outbox.observeCount()
}
