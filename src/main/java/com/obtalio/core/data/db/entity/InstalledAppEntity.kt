package com.obtalio.core.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An app on this phone: [drawer] when it has a launcher entry, [hidden] when the device hides it,
 * [unsuspendable] when the system refuses to suspend it. [reportedAt] is when it was scanned.
 */
@Entity(tableName = "installed_apps")
data class InstalledAppEntity(
    @PrimaryKey @ColumnInfo(name = "package_name") val packageName: String,
    val label: String,
    @ColumnInfo(name = "icon_png") val iconPng: ByteArray?,
    val drawer: Boolean,
    val hidden: Boolean,
    val unsuspendable: Boolean = false,
    @ColumnInfo(name = "reported_at") val reportedAt: Long,
)
