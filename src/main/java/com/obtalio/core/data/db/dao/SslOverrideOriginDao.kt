/*
 * Declares access to the ssl_override_origins table. It offers a Flow of every row that follows
 * later writes, a delete of all rows, and a batch insert in which a conflicting row replaces the
 * stored one.
 */
package com.obtalio.core.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.obtalio.core.data.db.entity.SslOverrideOriginEntity

import kotlinx.coroutines.flow.Flow

/** The served SSL-override origins. */
@Dao
interface SslOverrideOriginDao {
    @Query("SELECT * FROM ssl_override_origins")
    fun observeAll(): Flow<List<SslOverrideOriginEntity>>

    @Query("DELETE FROM ssl_override_origins")
    suspend fun deleteAll()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(rows: List<SslOverrideOriginEntity>)
}
