package com.obtalio.core.data.db.dao

import androidx.room.Dao
import androidx.room.Insert

import com.obtalio.core.data.db.entity.PendingEventEntity

/** Device events waiting to be uploaded. */
@Dao
interface PendingEventDao {
    @Insert
    suspend fun insert(event: PendingEventEntity)
}
