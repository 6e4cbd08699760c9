/*
 * Stores one row per factor in factor_terms, written by upsert either singly or as a list, and
 * read as a Flow or by factor. deleteExcept removes every row whose factor is absent from keep. An
 * empty keep list reads NOT IN (), which empties the table.
 */
package com.obtalio.core.data.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

import com.obtalio.core.data.db.entity.FactorTermEntity

import kotlinx.coroutines.flow.Flow

/** The security factors' settings and terms. [deleteExcept] reconciles wholesale from the server. */
@Dao
interface FactorTermDao {
    @Upsert
    suspend fun upsert(terms: List<FactorTermEntity>)

    @Upsert
    suspend fun upsert(term: FactorTermEntity)

    @Query("SELECT * FROM factor_terms")
    fun observeAll(): Flow<List<FactorTermEntity>>

    /** Null when no row has this factor. */
    @Query("SELECT * FROM factor_terms WHERE factor = :factor")
    suspend fun byFactor(factor: String): FactorTermEntity?

    /** Drop the factors the server no longer returns. */
    @Query("DELETE FROM factor_terms WHERE factor NOT IN (:keep)")
    suspend fun deleteExcept(keep: List<String>)
}
