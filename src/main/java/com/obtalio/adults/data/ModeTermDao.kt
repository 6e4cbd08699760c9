package com.obtalio.adults.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/**
 * Room access for the usage-mode terms. [deleteExcept] reconciles wholesale from a fresh
 * server GET.
 */
@Dao
interface ModeTermDao {
    /** Every mode's terms, reactively. */
    @Query("SELECT * FROM mode_terms")
    fun observeAll(): Flow<List<ModeTermEntity>>

    /**
     * Null when no row has this clientId.
     */
    @Query("SELECT * FROM mode_terms WHERE client_id = :clientId")
    suspend fun byClientId(clientId: String): ModeTermEntity?

    @Upsert
    suspend fun upsert(term: ModeTermEntity)

    /**
     * A clientId with no row deletes nothing; it is not an error.
     */
    @Query("DELETE FROM mode_terms WHERE client_id = :clientId")
    suspend fun delete(clientId: String)

    /** Drop terms for modes the server no longer returns. */
    @Query("DELETE FROM mode_terms WHERE client_id NOT IN (:keep)")
    suspend fun deleteExcept(keep: List<String>)
}
