package com.obtalio.core.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The Study, Sleep and Strict settings: one row, id 1. The app lists are JSON arrays of package
 * names (JsonPackages). [sleepTzCaptured] holds the zone a sleep window opened in while it is open.
 * The defaults stand in while no row is stored.
 */
@Entity(tableName = "mode_settings")
data class ModeSettingsEntity(
    @PrimaryKey val id: Int = 1,
    val tz: String = "Africa/Cairo",
    @ColumnInfo(name = "study_duration_min") val studyDurationMin: Int = 60,
    @ColumnInfo(name = "study_apps") val studyApps: String = "[]",
    @ColumnInfo(name = "sleep_enabled") val sleepEnabled: Boolean = false,
    @ColumnInfo(name = "sleep_start_min") val sleepStartMin: Int? = null,
    @ColumnInfo(name = "sleep_end_min") val sleepEndMin: Int? = null,
    @ColumnInfo(name = "sleep_apps") val sleepApps: String = "[]",
    @ColumnInfo(name = "strict_duration_min") val strictDurationMin: Int = 30,
    @ColumnInfo(name = "sleep_tz_captured") val sleepTzCaptured: String? = null,
)
