/*
 * Records which command ids this device has taken, together with their ack fields. Because
 * duplicate inserts are ignored, only the first insertIfAbsent for an id creates a row. Both
 * updates touch separate columns, and they change nothing when the id has no row.
 */
package com.obtalio.core.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.obtalio.core.data.db.entity.CommandSeenEntity

/** The server commands this device has claimed. */
@Dao
interface CommandSeenDao {
    /** The new rowid, or -1 when the id was already claimed. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIfAbsent(command: CommandSeenEntity): Long

    @Query("UPDATE commands_seen SET ack_state = :ackState WHERE id = :id")
    suspend fun setAckState(id: String, ackState: String)

    @Query("UPDATE commands_seen SET ack_status = :status, ack_detail = :detail WHERE id = :id")
    suspend fun setAck(id: String, status: String, detail: String?)
}
