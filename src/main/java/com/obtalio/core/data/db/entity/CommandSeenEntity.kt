package com.obtalio.core.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A server command this device has claimed; [ackState] is `pending` until its ack is sent, then `acked`. */
@Entity(tableName = "commands_seen")
data class CommandSeenEntity(
    @PrimaryKey val id: String,
    val type: String,
    @ColumnInfo(name = "received_at") val receivedAt: Long,
    @ColumnInfo(name = "ack_state") val ackState: String,
    @ColumnInfo(name = "ack_status") val ackStatus: String? = null,
    @ColumnInfo(name = "ack_detail") val ackDetail: String? = null,
)
