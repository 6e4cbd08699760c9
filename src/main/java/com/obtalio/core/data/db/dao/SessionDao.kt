/*
 * Declares the Room queries over the sessions table: lookup by client_id, the newest open session
 * read once or as a Flow, a newest-first history Flow, whole-row upsert and update, and a close
 * that only stamps rows still open.
 */
package com.obtalio.core.data.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Update
import androidx.room.Upsert

import com.obtalio.core.data.db.entity.SessionEntity

import kotlinx.coroutines.flow.Flow

/** Study and Strict sessions. A session is open while its ended_at is null. */
@Dao
interface SessionDao {
    /**
     * Returns null when no row has this client_id.
     */
    @Query("SELECT * FROM sessions WHERE client_id = :clientId")
    suspend fun byClientId(clientId: String): SessionEntity?

    /** The latest open session, reactively; null when none is open. */
    @Query("SELECT * FROM sessions WHERE ended_at IS NULL ORDER BY rowid DESC LIMIT 1")
    fun observeOpen(): Flow<SessionEntity?>

    /**
     * One-shot read of the row observeOpen emits; among several open sessions, the highest rowid
     * wins.
     */
    @Query("SELECT * FROM sessions WHERE ended_at IS NULL ORDER BY rowid DESC LIMIT 1")
    suspend fun open(): SessionEntity?

    /** The [limit] latest sessions, newest first, reactively. */
    @Query("SELECT * FROM sessions ORDER BY rowid DESC LIMIT :limit")
    fun observeHistory(limit: Int): Flow<List<SessionEntity>>

    @Upsert
    suspend fun upsert(session: SessionEntity)

    @Update
    suspend fun update(session: SessionEntity)

    /** Ends an open session; a session already ended keeps its end. */
    @Query("UPDATE sessions SET ended_at = :at, ended_reason = :reason WHERE client_id = :clientId AND ended_at IS NULL")
    suspend fun close(clientId: String, at: Long, reason: String?)
}
