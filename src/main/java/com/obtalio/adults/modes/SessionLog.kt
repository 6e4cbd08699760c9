/*
 * Turns raw session records into timeline entries and merges them with sleep runs. fromSession
 * settles one session's kind, time bounds and end reason. build adds SLEEP runs, drops entries
 * whose day from dayOf falls before first, and sorts them newest start first.
 */
package com.obtalio.adults.modes

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** «سجل الجلسات» — دمج الجلسات مع فترات الليل. */
object SessionLog {

    /**
     * Wire strings are matched against the session's type and end reason; any other non-null
     * reason maps to BY_SUPPORT.
     */
    private const val TYPE_STRICT = "strict"
    private const val REASON_COMPLETED = "completed"
    private const val REASON_EARLY = "ended_early"

    /** تحويل جلسة إلى عنصر سجلّ، أو null إن تعذّر وقت بدئها. */
    fun fromSession(
        type: String,
        modeName: String?,
        startedAtMs: Long?,
        endsAtMs: Long?,
        durationSec: Int,
        endedAtMs: Long?,
        endedReason: String?,
        nowMs: Long,
    ): SessionEntry? {
        // Start falls back to the scheduled end minus the duration, e.g. endsAt 10_000_000 with
        // 600 s gives 9_400_000; with neither timestamp the session is dropped.
        val start = startedAtMs ?: endsAtMs?.minus(durationSec * 1000L) ?: return null
        val kind = when {
            type == TYPE_STRICT -> ModeKind.STRICT
            modeName != null -> ModeKind.CUSTOM
            else -> ModeKind.STUDY
        }
        // Running means no recorded end, and either no scheduled end or one still ahead of nowMs;
        // running overrides any stored reason.
        val running = endedAtMs == null && (endsAtMs == null || endsAtMs > nowMs)
        val reason = when {
            running -> SessionEnd.RUNNING
            endedReason == REASON_COMPLETED -> SessionEnd.COMPLETED
            endedReason == REASON_EARLY -> SessionEnd.EARLY
            endedReason != null -> SessionEnd.BY_SUPPORT
            else -> SessionEnd.COMPLETED
        }
        // A running entry ends at nowMs, and the end is clamped to start so a duration can never
        // be negative.
        val end = if (running) nowMs else (endedAtMs ?: endsAtMs ?: nowMs)
        return SessionEntry(kind, modeName.takeIf { kind == ModeKind.CUSTOM }, start, end.coerceAtLeast(start), reason)
    }

    /** دمج الجلسات + فترات الليل داخل النافذة، مرتّبة الأحدث أولاً. */
    fun build(
        sessions: List<SessionEntry>,
        runs: List<ModeRun>,
        zone: ZoneId,
        first: LocalDate,
    ): List<SessionEntry> {
        val sleeps = runs.filter { it.kind == ModeKind.SLEEP }
            .map { SessionEntry(ModeKind.SLEEP, null, it.startMs, it.endMs, SessionEnd.COMPLETED) }
        return (sessions + sleeps)
            .filter { dayOf(it, zone) >= first }
            .sortedByDescending { it.startMs }
    }

    /** يوم العنصر للتجميع/الفلترة (فترة الليل تُحسب يوم استيقاظها). */
    fun dayOf(entry: SessionEntry, zone: ZoneId): LocalDate {
        val ms = if (entry.kind == ModeKind.SLEEP) entry.endMs else entry.startMs
        return Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()
    }
}
