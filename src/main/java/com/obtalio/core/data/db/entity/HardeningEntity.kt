package com.obtalio.core.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** The served device hardening: one row, id 1. The defaults (nothing locked) stand in while none is stored. */
@Entity(tableName = "hardening")
data class HardeningEntity(
    @PrimaryKey val id: Int = 1,
    @ColumnInfo(name = "lock_factory_reset") val lockFactoryReset: Boolean = false,
    @ColumnInfo(name = "lock_safe_boot") val lockSafeBoot: Boolean = false,
    @ColumnInfo(name = "lock_adb") val lockAdb: Boolean = false,
    @ColumnInfo(name = "lock_unknown_sources") val lockUnknownSources: Boolean = false,
    @ColumnInfo(name = "lock_date_time") val lockDateTime: Boolean = false,
    @ColumnInfo(name = "lock_add_user") val lockAddUser: Boolean = false,
    @ColumnInfo(name = "hide_blocked_apps") val hideBlockedApps: Boolean = false,
    @ColumnInfo(name = "lock_managed_profile") val lockManagedProfile: Boolean = false,
    @ColumnInfo(name = "lock_clone_apps") val lockCloneApps: Boolean = false,
    @ColumnInfo(name = "lock_private_space") val lockPrivateSpace: Boolean = false,
    @ColumnInfo(name = "auto_time") val autoTime: Boolean = false,
    @ColumnInfo(name = "adb_lock_at_server") val adbLockAtServer: Long? = null,
)
