package com.obtalio.core.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

/** One package's use on one local day (`yyyy-MM-dd`); [reportedAt] is null until it is uploaded. */
@Entity(tableName = "usage_days", primaryKeys = ["day", "package_name"])
data class UsageDayEntity(
    val day: String,
    @ColumnInfo(name = "package_name") val packageName: String,
    @ColumnInfo(name = "used_minutes") val usedMinutes: Int,
    val opens: Int,
    @ColumnInfo(name = "blocked_attempts") val blockedAttempts: Int,
    @ColumnInfo(name = "reported_at") val reportedAt: Long?,
)
