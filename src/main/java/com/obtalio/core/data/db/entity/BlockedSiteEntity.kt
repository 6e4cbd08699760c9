package com.obtalio.core.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A domain of the served site catalogue. */
@Entity(tableName = "blocked_sites")
data class BlockedSiteEntity(
    @PrimaryKey val domain: String,
    @ColumnInfo(name = "catalog_sites_version") val catalogSitesVersion: Int,
)
