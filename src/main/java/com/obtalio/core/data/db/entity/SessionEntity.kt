package com.obtalio.core.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One Study or Strict session, keyed by the id this device gave it. Its countdown is
 * [remainingMs] at the elapsedRealtime anchor of boot [anchorBoot]; [endsAtServer] is the
 * server's wall end once known. A session is open while [endedAt] is null.
 */
@Entity(tableName = "sessions")
data class SessionEntity(
    @PrimaryKey @ColumnInfo(name = "client_id") val clientId: String,
    @ColumnInfo(name = "server_id") val serverId: String?,
    val type: String,
    val mandatory: Boolean,
    @ColumnInfo(name = "duration_sec") val durationSec: Int,
    @ColumnInfo(name = "allowed_packages") val allowedPackages: String,
    @ColumnInfo(name = "started_at_server") val startedAtServer: Long?,
    @ColumnInfo(name = "ends_at_server") val endsAtServer: Long?,
    @ColumnInfo(name = "remaining_ms") val remainingMs: Long,
    @ColumnInfo(name = "anchor_elapsed") val anchorElapsed: Long,
    @ColumnInfo(name = "anchor_boot") val anchorBoot: Int,
    @ColumnInfo(name = "tz_at_start") val tzAtStart: String,
    @ColumnInfo(name = "mode_client_id") val modeClientId: String? = null,
    @ColumnInfo(name = "mode_name") val modeName: String? = null,
    @ColumnInfo(name = "ended_at") val endedAt: Long? = null,
    @ColumnInfo(name = "ended_reason") val endedReason: String? = null,
    @ColumnInfo(name = "sync_state") val syncState: String,
)
