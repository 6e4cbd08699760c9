package com.obtalio.core.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** An origin of the served SSL-override list. */
@Entity(tableName = "ssl_override_origins")
data class SslOverrideOriginEntity(
    @PrimaryKey val origin: String,
    @ColumnInfo(name = "catalog_sites_version") val catalogSitesVersion: Int,
)
