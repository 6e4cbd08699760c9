package com.obtalio.adults.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * Room access for the usage-mode terms. [deleteExcept] reconciles wholesale from a fresh
 * server GET.
 */
@Dao
interface ModeTermDao {
    /** Every mode's terms, reactively. */
    @Query("SELECT * FROM adults_mode_terms")
    fun observeAll(): Flow<List<ModeTermEntity>>

    /**
     * Null when no row has this clientId.
     */
    @Query("SELECT * FROM adults_mode_terms WHERE clientId = :clientId")
    suspend fun byClientId(clientId: String): ModeTermEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(term: ModeTermEntity)

    /**
     * A clientId with no row deletes nothing; it is not an error.
     */
    @Query("DELETE FROM adults_mode_terms WHERE clientId = :clientId")
    suspend fun delete(clientId: String)

    /** Drop terms for modes the server no longer returns. */
    @Query("DELETE FROM adults_mode_terms WHERE clientId NOT IN (:keep)")
    suspend fun deleteExcept(keep: List<String>)
}
