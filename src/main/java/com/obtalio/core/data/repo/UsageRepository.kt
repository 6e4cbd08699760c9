package com.obtalio.core.data.repo

import androidx.room.withTransaction
import com.obtalio.core.data.ObtalioDatabase
import com.obtalio.core.data.db.entity.UsageDayEntity

/** Per-day, per-package usage, keyed by the local day (`yyyy-MM-dd`). */
class UsageRepository(private val db: ObtalioDatabase) {

    private val days = db.usageDayDao()

    /** Counts one blocked attempt to open [packageName] on [dayKey]. */
    suspend fun recordBlockedAttempt(dayKey: String, packageName: String) {
        db.withTransaction {
            days.insertIfAbsent(UsageDayEntity(dayKey, packageName, usedMinutes = 0, opens = 0, blockedAttempts = 0, reportedAt = null))
            days.countBlockedAttempt(dayKey, packageName)
        }
    }

    suspend fun forDay(dayKey: String): List<UsageDayEntity> = days.forDay(dayKey)
}
