/*
 * Declares access to the url_blocklist table: a Flow of all rows that tracks later writes, a
 * delete of every row, and a batch insert in which conflicting rows replace stored ones.
 */
package com.obtalio.core.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.obtalio.core.data.db.entity.UrlBlocklistEntity

import kotlinx.coroutines.flow.Flow

/** The served URL blocklist. */
@Dao
interface UrlBlocklistDao {
    @Query("SELECT * FROM url_blocklist")
    fun observeAll(): Flow<List<UrlBlocklistEntity>>

    @Query("DELETE FROM url_blocklist")
    suspend fun deleteAll()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(rows: List<UrlBlocklistEntity>)
}
