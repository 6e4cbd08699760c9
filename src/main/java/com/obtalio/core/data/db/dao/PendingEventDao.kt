/*
 * Room access to the pending_events queue: append one event, read the lowest-seq batch, and delete
 * a prefix of the queue by seq.
 */
package com.obtalio.core.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

import com.obtalio.core.data.db.entity.PendingEventEntity

/** Device events waiting to be uploaded. */
@Dao
interface PendingEventDao {
    /**
     * Inserts with the entity's seq; a seq of 0 lets the database assign one.
     */
    @Insert
    suspend fun insert(event: PendingEventEntity)

    /** The oldest [limit] events, in the order they were recorded. */
    @Query("SELECT * FROM pending_events ORDER BY seq LIMIT :limit")
    suspend fun oldest(limit: Int): List<PendingEventEntity>

    /** Drops every event up to and including [seq], once they are uploaded. */
    @Query("DELETE FROM pending_events WHERE seq <= :seq")
    suspend fun deleteThrough(seq: Long)
}
