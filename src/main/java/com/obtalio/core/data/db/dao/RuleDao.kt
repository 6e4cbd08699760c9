/*
 * Room access to the rules table, keyed by a String id. It offers full reads and reads filtered by
 * sync state, one of them reactive, plus single and batch upserts and a delete by a list of ids.
 */
package com.obtalio.core.data.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

import com.obtalio.core.data.db.entity.RuleEntity

import kotlinx.coroutines.flow.Flow

/** Rules, as mirrored from the server and changed here. */
@Dao
interface RuleDao {
    /** Every stored rule, whatever its sync state. */
    @Query("SELECT * FROM rules")
    suspend fun listAll(): List<RuleEntity>

    /** The rules not in [syncState], reactively. */
    @Query("SELECT * FROM rules WHERE sync_state != :syncState")
    fun observeExcept(syncState: String): Flow<List<RuleEntity>>

    /**
     * A one-time snapshot of the same rows that observeExcept streams.
     */
    @Query("SELECT * FROM rules WHERE sync_state != :syncState")
    suspend fun listExcept(syncState: String): List<RuleEntity>

    /** Null when no row has this id. */
    @Query("SELECT * FROM rules WHERE id = :id")
    suspend fun byId(id: String): RuleEntity?

    @Upsert
    suspend fun upsert(rule: RuleEntity)

    @Upsert
    suspend fun upsertAll(rules: List<RuleEntity>)

    /**
     * Each id becomes its own bound placeholder in the IN list.
     */
    @Query("DELETE FROM rules WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<String>)
}
