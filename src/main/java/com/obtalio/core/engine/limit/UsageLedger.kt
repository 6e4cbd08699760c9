/*
 * Turns Android usage events into today's per-app foreground time and open counts, and finds the
 * current foreground app. Every query goes through the manager set by init, and day boundaries
 * come from the zone resolved for the given moment. todayByPackage, todayOpensByPackage and
 * usedMinutesToday each rerun one pass over the events since local midnight.
 */
package com.obtalio.core.engine.limit

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import com.obtalio.core.engine.time.TrueZones
import java.time.Instant

/**
 * Today's foreground time and opens per app, read from Android's usage events, with days cut at
 * midnight in the user's zone. Without usage access every figure is zero.
 */
object UsageLedger {
    private const val MILLIS_PER_MINUTE = 60_000L
    private const val FOREGROUND_LOOKBACK_MS = 3_600_000L

    /**
     * Null until init; in that case the day figures are empty and no foreground app is reported.
     */
    @Volatile private var usage: UsageStatsManager? = null

    /** Reads usage from [manager] from now on. */
    fun init(manager: UsageStatsManager) {
        usage = manager
    }

    /** The day [nowMs] falls on in [tz], as "yyyy-MM-dd". */
    fun dayKey(nowMs: Long, tz: String): String =
        Instant.ofEpochMilli(nowMs).atZone(TrueZones.resolve(tz, nowMs)).toLocalDate().toString()

    /** When the day [nowMs] falls on began in [tz]. */
    fun startOfDayMillis(nowMs: Long, tz: String): Long {
        val zone = TrueZones.resolve(tz, nowMs)
        return Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli()
    }

    /** Foreground milliseconds per package since the day began. */
    fun todayByPackage(nowMs: Long, tz: String): Map<String, Long> = today(nowMs, tz).foregroundMs

    /** App opens per package since the day began; moving between one app's screens is one open. */
    fun todayOpensByPackage(nowMs: Long, tz: String): Map<String, Int> = today(nowMs, tz).opens

    /** Whole foreground minutes of [packageName] today. */
    fun usedMinutesToday(packageName: String, nowMs: Long, tz: String): Int =
        ((todayByPackage(nowMs, tz)[packageName] ?: 0L) / MILLIS_PER_MINUTE).toInt()

    /** The app in the foreground at [nowMs], if the last hour's events tell. */
    internal fun foregroundPackage(nowMs: Long): String? {
        // Only the last hour is read, so an app resumed earlier with no events since is reported
        // as none.
        val events = usage?.queryEvents(nowMs - FOREGROUND_LOOKBACK_MS, nowMs) ?: return null
        var foreground: String? = null
        val event = UsageEvents.Event()
        while (events.getNextEvent(event)) {
            when (event.eventType) {
                UsageEvents.Event.ACTIVITY_RESUMED -> foreground = event.packageName
                UsageEvents.Event.ACTIVITY_PAUSED -> if (event.packageName == foreground) foreground = null
            }
        }
        return foreground
    }

    private class Day(val foregroundMs: Map<String, Long>, val opens: Map<String, Int>)

    /**
     * Resumes open an interval and count opens, pauses close intervals, and anything still open is
     * charged up to nowMs. Example: a resume at 09:00 and a pause at 09:30 add 30 minutes; a pause
     * at 00:10 as an app's first event adds 10 minutes from midnight.
     */
    private fun today(nowMs: Long, tz: String): Day {
        val start = startOfDayMillis(nowMs, tz)
        val events = usage?.queryEvents(start, nowMs) ?: return Day(emptyMap(), emptyMap())
        val foreground = HashMap<String, Long>()
        val opens = HashMap<String, Int>()
        val resumedAt = HashMap<String, Long>()
        val seen = HashSet<String>()
        var last: String? = null
        val event = UsageEvents.Event()
        while (events.getNextEvent(event)) {
            val pkg = event.packageName
            when (event.eventType) {
                UsageEvents.Event.ACTIVITY_RESUMED -> {
                    // An open counts only when a different app was last resumed. Screens of one
                    // app chain into one open, but returning after another app counts again.
                    if (pkg != last) opens.merge(pkg, 1, Int::plus)
                    last = pkg
                    // Keeps the earliest resume when an app resumes twice before pausing.
                    resumedAt.putIfAbsent(pkg, event.timeStamp)
                }
                UsageEvents.Event.ACTIVITY_PAUSED -> {
                    // A pause with no resume today was in the foreground since midnight.
                    val from = resumedAt.remove(pkg) ?: if (pkg in seen) null else start
                    if (from != null) foreground.merge(pkg, event.timeStamp - from, Long::plus)
                }
                else -> continue
            }
            seen += pkg
        }
        resumedAt.forEach { (pkg, from) -> foreground.merge(pkg, nowMs - from, Long::plus) }
        return Day(foreground, opens)
    }
}
