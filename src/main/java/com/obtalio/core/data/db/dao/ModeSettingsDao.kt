/*
 * Room access to the mode_settings table, keyed by an Int id: a one-shot read, a read that
 * re-emits on table changes, and an insert-or-replace write.
 */
package com.obtalio.core.data.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

import com.obtalio.core.data.db.entity.ModeSettingsEntity

import kotlinx.coroutines.flow.Flow

/** The single mode-settings row (id 1). */
@Dao
interface ModeSettingsDao {
    @Query("SELECT * FROM mode_settings WHERE id = :id")
    suspend fun current(id: Int): ModeSettingsEntity?

    @Query("SELECT * FROM mode_settings WHERE id = :id")
    fun observe(id: Int): Flow<ModeSettingsEntity?>

    @Upsert
    suspend fun upsert(settings: ModeSettingsEntity)
}
