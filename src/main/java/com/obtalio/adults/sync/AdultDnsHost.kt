package com.obtalio.adults.sync

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.obtalio.core.data.prefs.DeviceProtectedPrefs

/** The stored DNS name for this device, kept in device-protected prefs. */
object AdultDnsHost {

    private const val TAG = "AdultDnsHost"
    private const val PREFS = "adult_dns"
    private const val KEY_HOST = "host"

    // 16 to 40 lowercase letters or digits, then .a.dns.<our zone>.
    private val PATTERN = Regex("^[a-z0-9]{16,40}\\.a\\.dns\\.zone-one\\.example$")

    fun isValid(host: String?): Boolean = host != null && PATTERN.matches(host)

    /** The stored name, or null when none is stored or it is not valid. */
    fun current(context: Context): String? =
        try {
            // A stored name that no longer matches the pattern reads as null, the same as no
            // stored name.
            prefs(context).getString(KEY_HOST, null)?.takeIf(::isValid)
        } catch (e: Exception) {
            // A failed read is logged and treated as no name, so callers never see the exception.
            Log.e(TAG, "Could not read the DNS name", e)
            null
        }

    /** A null host is ignored, and so is a served host outside our zone. */
    fun save(context: Context, served: String?) {
        if (served == null) return
        if (!isValid(served)) {
            Log.w(TAG, "Ignoring a DNS name outside our zone: $served")
            return
        }
        try {
            val prefs = prefs(context)
            // Writes only when the name changes, so repeating the same served name leaves prefs
            // and the log untouched.
            if (prefs.getString(KEY_HOST, null) != served) {
                prefs.edit().putString(KEY_HOST, served).apply()
                Log.i(TAG, "DNS name is now $served")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Could not store the DNS name", e)
        }
    }

    private fun prefs(context: Context): SharedPreferences =
        DeviceProtectedPrefs.open(context, PREFS)
}
