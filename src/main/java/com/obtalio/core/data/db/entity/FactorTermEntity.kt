package com.obtalio.core.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.obtalio.core.data.RuleLock

/**
 * One security factor's setting and term. [lockedUntilServer] is the end of a timed term; null
 * with [mandatory] means no end. [syncState] is `synced`, `pending_create` or `refused`.
 */
@Entity(tableName = "factor_terms")
data class FactorTermEntity(
    @PrimaryKey val factor: String,
    val enabled: Boolean,
    val mandatory: Boolean,
    val lifetime: Boolean,
    @ColumnInfo(name = "locked_until_server") val lockedUntilServer: Long? = null,
    @ColumnInfo(name = "sync_state") val syncState: String = "synced",
) {
    /** Locked as a limit rule with the same term is (see [RuleLock]). */
    fun isLocked(nowMs: Long): Boolean = RuleLock.isLocked(true, mandatory, lifetime, lockedUntilServer, null, nowMs)
}
