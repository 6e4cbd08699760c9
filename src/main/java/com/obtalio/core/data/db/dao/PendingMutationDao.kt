/*
 * Room access to the pending_mutations outbox, where rows queue by seq and are grouped by
 * client_id and kind. replaceQueued combines a lookup, a delete and an insert, so a new row
 * supersedes a queued one of the same kind for that client_id.
 */
package com.obtalio.core.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

import com.obtalio.core.data.db.entity.PendingMutationEntity

import kotlinx.coroutines.flow.Flow

/** The outbox, in seq order. */
@Dao
interface PendingMutationDao {
    /** Returns the new row's seq. */
    @Insert
    suspend fun insert(mutation: PendingMutationEntity): Long

    /** The oldest queued [kind] row for [clientId]. */
    @Query("SELECT * FROM pending_mutations WHERE client_id = :clientId AND kind = :kind ORDER BY seq LIMIT 1")
    suspend fun byClientId(clientId: String, kind: String): PendingMutationEntity?

    @Query("SELECT * FROM pending_mutations ORDER BY seq LIMIT :limit")
    suspend fun oldest(limit: Int): List<PendingMutationEntity>

    @Query("SELECT COUNT(*) FROM pending_mutations")
    fun observeCount(): Flow<Int>

    /** Drops every queued row for [clientId]. */
    @Query("DELETE FROM pending_mutations WHERE client_id = :clientId")
    suspend fun deleteByClientId(clientId: String)

    @Query("DELETE FROM pending_mutations WHERE seq = :seq")
    suspend fun deleteBySeq(seq: Long)

    /** Queues [mutation] in place of any row of its kind still queued for its clientId; returns the new seq. */
    suspend fun replaceQueued(mutation: PendingMutationEntity): Long {
        // Only the oldest matching row is removed, and the three calls run one after another as
        // separate database calls. The insert binds mutation.seq, so a seq of 0 gives the
        // replacement a fresh seq instead of the deleted row's.
        byClientId(mutation.clientId, mutation.kind)?.let { deleteBySeq(it.seq) }
        return insert(mutation)
    }

    @Query("UPDATE pending_mutations SET attempts = attempts + 1, last_error = :error WHERE seq = :seq")
    suspend fun recordFailure(seq: Long, error: String?)
}
