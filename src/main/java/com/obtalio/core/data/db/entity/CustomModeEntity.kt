package com.obtalio.core.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A custom mode, keyed by the id this device gave it; [serverId] is set once the server has it.
 * [apps] is a JSON array of package names. [syncState] is `synced`, `pending_create` or `refused`.
 */
@Entity(tableName = "custom_modes")
data class CustomModeEntity(
    @PrimaryKey @ColumnInfo(name = "client_id") val clientId: String,
    @ColumnInfo(name = "server_id") val serverId: String? = null,
    val name: String,
    val icon: String,
    @ColumnInfo(name = "duration_min") val durationMin: Int,
    val apps: String,
    @ColumnInfo(name = "created_at") val createdAt: Long,
    @ColumnInfo(name = "sync_state") val syncState: String,
    @ColumnInfo(name = "window_start_min") val windowStartMin: Int? = null,
    @ColumnInfo(name = "window_end_min") val windowEndMin: Int? = null,
)
