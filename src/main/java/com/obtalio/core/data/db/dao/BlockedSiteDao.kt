/*
 * Declares the read, wipe and bulk-insert queries for the blocked_sites table. The Flow from
 * observeAll emits again whenever deleteAll or insertAll changes the table, and its rows come back
 * in no defined order.
 */
package com.obtalio.core.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.obtalio.core.data.db.entity.BlockedSiteEntity

import kotlinx.coroutines.flow.Flow

/** The served site catalogue. */
@Dao
interface BlockedSiteDao {
    @Query("SELECT * FROM blocked_sites")
    fun observeAll(): Flow<List<BlockedSiteEntity>>

    @Query("DELETE FROM blocked_sites")
    suspend fun deleteAll()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(rows: List<BlockedSiteEntity>)
}
