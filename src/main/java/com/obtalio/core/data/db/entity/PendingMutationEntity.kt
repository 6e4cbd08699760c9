package com.obtalio.core.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One outbox row: a local change of [kind] waiting to reach the server, with its JSON [payload].
 * [clientId] names what it changes (a rule id, a mode's client id, a factor, ...). [seq] orders
 * the outbox; 0 lets the database assign it.
 */
@Entity(tableName = "pending_mutations")
data class PendingMutationEntity(
    @PrimaryKey(autoGenerate = true) val seq: Long = 0,
    val kind: String,
    val payload: String,
    @ColumnInfo(name = "client_id") val clientId: String,
    val attempts: Int = 0,
    @ColumnInfo(name = "last_error") val lastError: String? = null,
    @ColumnInfo(name = "created_at") val createdAt: Long,
)
