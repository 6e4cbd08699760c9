/*
 * Declares reads and writes of subscription_state rows chosen by id: a one-shot read, a Flow that
 * re-emits on table changes, a whole-row upsert, and an update of only the state column.
 */
package com.obtalio.core.data.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

import com.obtalio.core.data.db.entity.SubscriptionStateEntity

import kotlinx.coroutines.flow.Flow

/** The single subscription row (id 1). */
@Dao
interface SubscriptionStateDao {
    @Query("SELECT * FROM subscription_state WHERE id = :id")
    suspend fun current(id: Int): SubscriptionStateEntity?

    @Query("SELECT * FROM subscription_state WHERE id = :id")
    fun observe(id: Int): Flow<SubscriptionStateEntity?>

    @Upsert
    suspend fun upsert(state: SubscriptionStateEntity)

    @Query("UPDATE subscription_state SET state = :state WHERE id = :id")
    suspend fun setState(id: Int, state: String)
}
