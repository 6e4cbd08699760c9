/*
 * Reads and writes custom modes keyed by client_id, and both full reads are sorted by created_at.
 * deleteMissing is the reconcile step after a server fetch. The comparison is on sync_state, and
 * with an empty id list every row outside the protected state is removed.
 */
package com.obtalio.core.data.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

import com.obtalio.core.data.db.entity.CustomModeEntity

import kotlinx.coroutines.flow.Flow

/** Custom modes, oldest first. */
@Dao
interface CustomModeDao {
    @Query("SELECT * FROM custom_modes ORDER BY created_at")
    suspend fun all(): List<CustomModeEntity>

    @Query("SELECT * FROM custom_modes ORDER BY created_at")
    fun observeAll(): Flow<List<CustomModeEntity>>

    @Query("SELECT * FROM custom_modes WHERE client_id = :clientId")
    suspend fun byClientId(clientId: String): CustomModeEntity?

    @Upsert
    suspend fun upsert(mode: CustomModeEntity)

    @Query("DELETE FROM custom_modes WHERE client_id = :clientId")
    suspend fun delete(clientId: String)

    /** Drops the modes the server no longer returns, except those in [protectedSyncState]. */
    @Query("DELETE FROM custom_modes WHERE client_id NOT IN (:serverClientIds) AND sync_state != :protectedSyncState")
    suspend fun deleteMissing(serverClientIds: List<String>, protectedSyncState: String)
}
