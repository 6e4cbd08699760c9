/*
 * Saves one anchor made of server time, wall time, elapsedRealtime and boot count, then projects
 * the server's time forward from it. The boot count decides which clock is trusted.
 */
package com.obtalio.core.data.prefs

import android.content.Context
import android.os.SystemClock

/**
 * The server's time as last seen, anchored to elapsedRealtime and the boot count, so the server's
 * "now" can be carried forward without trusting the device's wall clock. Device-protected.
 */
class ClockAnchorStore(private val context: Context) {

    private val prefs = DeviceProtectedPrefs.open(context, PREFS)

    /** Records that the server's time was [serverNow] while the device's wall clock read [wallNow]. */
    fun anchor(serverNow: Long, wallNow: Long, bootCount: Int) {
        // All four fields go in one editor so they change together. elapsedRealtime is sampled
        // here, at the moment of anchoring.
        prefs.edit()
            .putLong(KEY_SERVER, serverNow)
            .putLong(KEY_WALL, wallNow)
            .putLong(KEY_ELAPSED, SystemClock.elapsedRealtime())
            .putInt(KEY_BOOT, bootCount)
            .apply()
    }

    /**
     * The server's time now: counted on with elapsedRealtime on the anchor's boot; after a reboot,
     * the wall clock corrected by the skew seen at the anchor. Null before any anchor.
     */
    fun serverNow(): Long? {
        if (!prefs.contains(KEY_SERVER)) return null
        val server = prefs.getLong(KEY_SERVER, 0L)
        // On the same boot, elapsed time carries the server clock forward: anchored at server
        // 1,000,000 with elapsed 5,000, an elapsed reading of 65,000 gives 1,060,000.
        return if (prefs.getInt(KEY_BOOT, -1) == DeviceProtectedPrefs.bootCount(context)) {
            server + (SystemClock.elapsedRealtime() - prefs.getLong(KEY_ELAPSED, 0L))
        } else {
            // After a reboot, elapsed time is no longer comparable, so the current wall time is
            // shifted by the anchored skew. Server 1,000,000 against wall 990,000 adds 10,000.
            System.currentTimeMillis() + (server - prefs.getLong(KEY_WALL, 0L))
        }
    }

    private companion object {
        const val PREFS = "obtalio_clock_anchor"
        const val KEY_SERVER = "server_ms"
        const val KEY_WALL = "wall_ms"
        const val KEY_ELAPSED = "elapsed_ms"
        const val KEY_BOOT = "boot"
    }
}
