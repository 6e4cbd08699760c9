package com.obtalio.adults.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One person's own-mode term on this device, keyed by client id.
 *
 * [lockedUntilMs] is a numeric epoch in milliseconds. null = a mandatory
 * term stays locked with no end.
 */
@Entity(tableName = "mode_terms")
data class ModeTermEntity(
    @PrimaryKey @ColumnInfo(name = "client_id") val clientId: String,
    val mandatory: Boolean,
    @ColumnInfo(name = "locked_until") val lockedUntilMs: Long?,
) {
    /** Locked = mandatory and the lock end (if any) is still ahead. */
    fun isLocked(nowMs: Long): Boolean =
        mandatory && (lockedUntilMs ?: Long.MAX_VALUE) > nowMs
}
