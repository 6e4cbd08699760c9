package com.obtalio.core.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A blocked domain and the rule that blocks it, if any. */
@Entity(tableName = "url_blocklist")
data class UrlBlocklistEntity(
    @PrimaryKey val domain: String,
    @ColumnInfo(name = "rule_id") val ruleId: String?,
)
