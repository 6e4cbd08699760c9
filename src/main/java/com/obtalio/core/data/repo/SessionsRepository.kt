/*
 * Stores sessions as the engine opens and closes them, and queues their start and end in the
 * outbox in the same transaction. A session the server has not named yet has no end payload.
 * Ending it then removes its queued start instead, so neither start nor end goes out.
 * adoptServerRow applies the server's reply to the start and removes that outbox row.
 * markSyncState and close change only the row.
 */
package com.obtalio.core.data.repo

import androidx.room.withTransaction
import com.obtalio.core.data.ObtalioDatabase
import com.obtalio.core.data.db.entity.PendingMutationEntity
import com.obtalio.core.data.db.entity.SessionEntity
import kotlinx.coroutines.flow.Flow

/** Study and Strict sessions, as the engine runs them and the server confirms them. */
class SessionsRepository(private val db: ObtalioDatabase) {

    private val sessions = db.sessionDao()
    private val outbox = db.pendingMutationDao()

    /** The open session, reactively; null when none is open. */
    fun observeOpen(): Flow<SessionEntity?> = sessions.observeOpen()

    /**
     * This is a one-shot read of the row that observeOpen emits.
     */
    suspend fun openRow(): SessionEntity? = sessions.open()

    /** The [limit] latest sessions, newest first. */
    fun observeHistory(limit: Int): Flow<List<SessionEntity>> = sessions.observeHistory(limit)

    /**
     * The server started session [clientId] as [serverId]: the row takes the server's id and the
     * times it sent (a null keeps the stored one) and is synced; outbox row [seq] goes.
     */
    suspend fun adoptServerRow(
        clientId: String,
        serverId: String,
        startedAtServer: Long?,
        endsAtServer: Long?,
        endedAt: Long?,
        endedReason: String?,
        seq: Long,
    ) {
        db.withTransaction {
            // A missing row is skipped, but the outbox row is still removed. Each null argument
            // keeps the stored value; for example, a null endsAtServer leaves the stored end time
            // in place, so this call can never clear a field.
            sessions.byClientId(clientId)?.let { row ->
                sessions.update(
                    row.copy(
                        serverId = serverId,
                        startedAtServer = startedAtServer ?: row.startedAtServer,
                        endsAtServer = endsAtServer ?: row.endsAtServer,
                        endedAt = endedAt ?: row.endedAt,
                        endedReason = endedReason ?: row.endedReason,
                        syncState = SYNCED,
                    ),
                )
            }
            // This sits outside the let, so it runs whether or not the session row exists.
            outbox.deleteBySeq(seq)
        }
    }

    /** Stores the session [row] the engine started and queues its start [payloadJson], if any, together. */
    suspend fun startLocal(row: SessionEntity, payloadJson: String?, deviceTime: Long) {
        db.withTransaction {
            // The row is stored even when payloadJson is null, in which case nothing is queued.
            sessions.upsert(row)
            payloadJson?.let {
                outbox.insert(PendingMutationEntity(kind = START, payload = it, clientId = row.clientId, createdAt = deviceTime))
            }
        }
    }

    /**
     * Ends session [clientId] at [at] for [reason] and queues its end [payloadJson]; without one
     * (the server has not named the session yet) a start still queued is dropped instead.
     */
    suspend fun endLocal(clientId: String, at: Long, reason: String, payloadJson: String?, deviceTime: Long) {
        db.withTransaction {
            // The row is closed before the outbox is touched, whichever branch follows.
            sessions.close(clientId, at, reason)
            if (payloadJson != null) {
                outbox.insert(PendingMutationEntity(kind = END, payload = payloadJson, clientId = clientId, createdAt = deviceTime))
            } else {
                // Only a queued row of the start kind is looked up and deleted, and a queued end
                // is left in place.
                outbox.byClientId(clientId, START)?.let { outbox.deleteBySeq(it.seq) }
            }
        }
    }

    /** Ends session [clientId] at [at] for [reason], locally only. */
    suspend fun close(clientId: String, at: Long, reason: String) = sessions.close(clientId, at, reason)

    /**
     * Sets only the row's state text, and does nothing if the row is missing.
     */
    suspend fun markSyncState(clientId: String, state: String) {
        sessions.byClientId(clientId)?.let { sessions.update(it.copy(syncState = state)) }
    }

    /**
     * These strings are stored in rows, so renaming one strands existing rows.
     */
    private companion object {
        const val SYNCED = "synced"
        const val START = "start_session"
        const val END = "end_session"
    }
}
