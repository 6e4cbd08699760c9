/*
 * Keeps a volatile map of server-served offsets by zone id. publish replaces the map whole and
 * mirrors it into device-protected prefs, and restore reloads it. resolve prefers a served offset,
 * then the phone's zone data, then the system default.
 */
package com.obtalio.core.engine.time

import android.content.Context
import com.obtalio.core.data.prefs.DeviceProtectedPrefs
import java.time.DateTimeException
import java.time.ZoneId

/**
 * Resolves zone ids to the offsets the server vouches for, falling back to the phone's own
 * time-zone data. The served offsets are kept in device-protected storage across restarts.
 */
object TrueZones {
    private const val PREFS = "engine_true_zones"

    @Volatile private var truths: Map<String, ZoneTruth> = emptyMap()

    /** Replaces the served offsets with [served], and keeps them for the next process. */
    fun publish(context: Context, served: List<ZoneTruth>) {
        // A later entry for the same zone replaces an earlier one.
        truths = served.associateBy { it.zone }
        val edit = prefs(context).edit().clear()
        // Stored as "offset,validUntil,next". A null part is written as the text null, so an entry
        // can read "7200,null,null", and restore's toLongOrNull and toIntOrNull read it back as
        // null.
        served.forEach { edit.putString(it.zone, listOf(it.offsetSeconds, it.validUntilMs, it.nextOffsetSeconds).joinToString(",")) }
        edit.apply()
    }

    /** Loads the offsets the last [publish] kept; a process calls this once, early. */
    internal fun restore(context: Context) {
        // Skips loading when publish already ran in this process, so newer served data is not
        // overwritten by the stored copy.
        if (truths.isNotEmpty()) return
        // Entries that are not strings, or whose first part is not an integer, are dropped.
        truths = prefs(context).all.mapNotNull { (zone, value) ->
            val parts = (value as? String)?.split(",") ?: return@mapNotNull null
            val offset = parts.getOrNull(0)?.toIntOrNull() ?: return@mapNotNull null
            ZoneTruth(zone, offset, parts.getOrNull(1)?.toLongOrNull(), parts.getOrNull(2)?.toIntOrNull())
        }.associateBy { it.zone }
    }

    /**
     * The zone to read [atMs] in for [zoneId]: the served offset when one applies, else the zone
     * itself, else the phone's default zone for an id that does not parse.
     */
    fun resolve(zoneId: String, atMs: Long): ZoneId {
        // A served offset past its validity with no next offset yields null, and the zone falls
        // through to the phone's data.
        truths[zoneId]?.offsetAt(atMs)?.let { return it }
        return try {
            ZoneId.of(zoneId)
        } catch (e: DateTimeException) {
            ZoneId.systemDefault()
        }
    }

    private fun prefs(context: Context) = DeviceProtectedPrefs.open(context, PREFS)
}
