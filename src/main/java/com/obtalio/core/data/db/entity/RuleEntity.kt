package com.obtalio.core.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One app or site rule. [kind] is `block_app`, `limit_app` or `block_site`; [id] is the server's
 * id, or a `client:` id until the server has adopted a rule created here.
 *
 * The lock and block ends are server wall times; the `deadline*` columns hold the same deadline
 * as time left at an elapsedRealtime anchor of boot [deadlineAnchorBoot] (see Deadlines).
 * [syncState] is `synced`, `pending_create`, `pending_patch`, `pending_delete` or `refused`.
 */
@Entity(tableName = "rules")
data class RuleEntity(
    @PrimaryKey val id: String,
    val kind: String,
    @ColumnInfo(name = "target_type") val targetType: String,
    val target: String,
    @ColumnInfo(name = "minutes_per_day") val minutesPerDay: Int? = null,
    val mandatory: Boolean,
    val lifetime: Boolean = false,
    @ColumnInfo(name = "locked_until_server") val lockedUntilServer: Long? = null,
    @ColumnInfo(name = "block_until_server") val blockUntilServer: Long? = null,
    @ColumnInfo(name = "deadline_remaining_ms") val deadlineRemainingMs: Long? = null,
    @ColumnInfo(name = "deadline_anchor_elapsed") val deadlineAnchorElapsed: Long? = null,
    @ColumnInfo(name = "deadline_anchor_boot") val deadlineAnchorBoot: Int? = null,
    @ColumnInfo(name = "created_at") val createdAt: Long,
    @ColumnInfo(name = "sync_state") val syncState: String = "synced",
    @ColumnInfo(name = "refused_code") val refusedCode: String? = null,
    @ColumnInfo(name = "window_start_min") val windowStartMin: Int? = null,
    @ColumnInfo(name = "window_end_min") val windowEndMin: Int? = null,
)
