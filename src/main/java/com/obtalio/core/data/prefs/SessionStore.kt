/*
 * Mirrors the open session into device-protected preferences. write() stores its fields together
 * with an elapsedRealtime anchor and a boot count. remainingMs() passes these, plus the current
 * boot count, to Deadlines to compute the time left. type doubles as the marker of whether a
 * session is open.
 */
package com.obtalio.core.data.prefs

import android.content.Context
import com.obtalio.core.data.Deadlines

/**
 * The open session, mirrored into device-protected storage, so the lock screen can tell a
 * running session before the first unlock after a boot.
 */
class SessionStore(private val context: Context) {

    private val prefs = DeviceProtectedPrefs.open(context, PREFS)

    /** The open session's type ("study" or "strict"); null when none is open. */
    val type: String? get() = prefs.getString(KEY_TYPE, null)

    /**
     * remainingMs, anchorElapsed and anchorBoot should describe one moment, since remainingMs()
     * passes them to Deadlines side by side.
     */
    fun write(
        clientId: String,
        type: String,
        mandatory: Boolean,
        remainingMs: Long,
        anchorElapsed: Long,
        anchorBoot: Int,
        endsAtServer: Long,
    ) {
        prefs.edit()
            .putString(KEY_CLIENT_ID, clientId)
            .putString(KEY_TYPE, type)
            .putBoolean(KEY_MANDATORY, mandatory)
            .putLong(KEY_REMAINING, remainingMs)
            .putLong(KEY_ANCHOR_ELAPSED, anchorElapsed)
            .putInt(KEY_ANCHOR_BOOT, anchorBoot)
            .putLong(KEY_ENDS_AT, endsAtServer)
            .apply()
    }

    /**
     * Removing type is what makes remainingMs return 0 afterwards.
     */
    fun clear() {
        prefs.edit().clear().apply()
    }

    /** The open session's time left at [nowMs] (see [Deadlines.remainingMs]); 0 when none is open. */
    fun remainingMs(nowMs: Long): Long {
        // With no write, or after clear(), type is null and the stored numbers are never
        // consulted.
        if (type == null) return 0L
        // The current boot count is read at call time, so Deadlines can tell whether the stored
        // elapsedRealtime anchor is still comparable or whether the fallback end time applies.
        return Deadlines.remainingMs(
            remaining = prefs.getLong(KEY_REMAINING, 0L),
            anchorElapsed = prefs.getLong(KEY_ANCHOR_ELAPSED, 0L),
            anchorBoot = prefs.getInt(KEY_ANCHOR_BOOT, -1),
            fallbackEndsAt = prefs.getLong(KEY_ENDS_AT, 0L),
            bootCount = DeviceProtectedPrefs.bootCount(context),
            nowMs = nowMs,
        )
    }

    private companion object {
        const val PREFS = "obtalio_session"
        const val KEY_CLIENT_ID = "client_id"
        const val KEY_TYPE = "type"
        const val KEY_MANDATORY = "mandatory"
        const val KEY_REMAINING = "remaining_ms"
        const val KEY_ANCHOR_ELAPSED = "anchor_elapsed"
        const val KEY_ANCHOR_BOOT = "anchor_boot"
        const val KEY_ENDS_AT = "ends_at"
    }
}
