/*
 * Reads and writes the hardening settings row. The Flow from observe emits null while no row with
 * that id exists, and it emits again after each upsert.
 */
package com.obtalio.core.data.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

import com.obtalio.core.data.db.entity.HardeningEntity

import kotlinx.coroutines.flow.Flow

/** The single hardening row (id 1). */
@Dao
interface HardeningDao {
    @Query("SELECT * FROM hardening WHERE id = :id")
    fun observe(id: Int): Flow<HardeningEntity?>

    @Upsert
    suspend fun upsert(hardening: HardeningEntity)
}
