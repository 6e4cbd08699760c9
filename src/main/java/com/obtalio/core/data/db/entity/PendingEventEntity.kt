package com.obtalio.core.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A device event waiting to be uploaded. [seq] orders them; 0 lets the database assign it. */
@Entity(tableName = "pending_events")
data class PendingEventEntity(
    @PrimaryKey(autoGenerate = true) val seq: Long = 0,
    val type: String,
    val at: Long,
    val detail: String?,
)
