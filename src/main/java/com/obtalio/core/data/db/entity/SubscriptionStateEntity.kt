package com.obtalio.core.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The subscription as last served: one row, id 1. Times are server wall times; the row was
 * received at [receivedAtServer], which was elapsedRealtime [receivedAtElapsed] of boot
 * [receivedBoot]. [state] is an AdultState name, matched ignoring case.
 */
@Entity(tableName = "subscription_state")
data class SubscriptionStateEntity(
    @PrimaryKey val id: Int = 1,
    val state: String,
    val message: String?,
    val plan: String?,
    @ColumnInfo(name = "started_at") val startedAt: Long?,
    @ColumnInfo(name = "expires_at") val expiresAt: Long?,
    @ColumnInfo(name = "grace_ends_at") val graceEndsAt: Long?,
    @ColumnInfo(name = "days_left") val daysLeft: Int?,
    val lifetime: Boolean,
    @ColumnInfo(name = "warn_from") val warnFrom: Long?,
    @ColumnInfo(name = "interval_hours") val intervalHours: Int,
    @ColumnInfo(name = "reminders_until") val remindersUntil: Long?,
    @ColumnInfo(name = "next_transition_at") val nextTransitionAt: Long?,
    @ColumnInfo(name = "received_at_server") val receivedAtServer: Long,
    @ColumnInfo(name = "received_at_elapsed") val receivedAtElapsed: Long,
    @ColumnInfo(name = "received_boot") val receivedBoot: Int,
    @ColumnInfo(name = "last_fired_k") val lastFiredK: Int?,
)
