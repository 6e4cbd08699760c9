/*
 * Keeps one row per day and package, holding minutes, opens, blocked attempts and a reportedAt
 * stamp. Each write first inserts an all-zero row if none exists, then updates it, inside one
 * transaction. Uploads read the unreported rows and mark them by passing back the figures they
 * read, so the mark applies only to rows that still match.
 */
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
            // The zero row is seeded so the count that follows always has a row to work on; the
            // first blocked attempt of a day ends at 1.
            days.insertIfAbsent(UsageDayEntity(dayKey, packageName, usedMinutes = 0, opens = 0, blockedAttempts = 0, reportedAt = null))
            days.countBlockedAttempt(dayKey, packageName)
        }
    }

    suspend fun forDay(dayKey: String): List<UsageDayEntity> = days.forDay(dayKey)

    /** Records [dayKey]'s minutes and opens per package; a package whose figures changed is reported again. */
    suspend fun recordUse(dayKey: String, minutes: Map<String, Int>, opens: Map<String, Int>) {
        db.withTransaction {
            // The packages are the union of both maps' keys, and a value missing from one map
            // becomes 0. For example, minutes {a=5} and opens {b=2} write a with 5 and 0, and b
            // with 0 and 2.
            for (packageName in minutes.keys + opens.keys) {
                days.insertIfAbsent(UsageDayEntity(dayKey, packageName, usedMinutes = 0, opens = 0, blockedAttempts = 0, reportedAt = null))
                days.setUse(dayKey, packageName, minutes[packageName] ?: 0, opens[packageName] ?: 0)
            }
        }
    }

    /** The rows not yet uploaded. */
    suspend fun unreported(): List<UsageDayEntity> = days.unreported()

    /** Marks [rows] uploaded at [atMs]; a row that changed since it was read stays unreported. */
    suspend fun markReported(rows: List<UsageDayEntity>, atMs: Long) {
        db.withTransaction {
            // Each row's minutes, opens and blocked attempts are passed as they were read, so
            // these figures decide whether that row gets marked.
            rows.forEach { days.markReported(it.day, it.packageName, it.usedMinutes, it.opens, it.blockedAttempts, atMs) }
        }
    }
}
