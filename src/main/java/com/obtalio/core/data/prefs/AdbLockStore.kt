/*
 * Keeps one optional lock time in device-protected preferences. Key presence, not the value,
 * separates unarmed (null) from a stored 0 meaning at once. Setting null therefore removes the key
 * instead of writing 0.
 */
package com.obtalio.core.data.prefs

import android.content.Context

/** The ADB lock's state, kept in device-protected storage for the scheduler that arms it. */
class AdbLockStore(context: Context) {

    private val prefs = DeviceProtectedPrefs.open(context, PREFS)

    /** When the lock takes hold, on the engine clock (0 for at once); null while it is not armed. */
    var lockAt: Long?
        get() = if (prefs.contains(KEY_LOCK_AT)) prefs.getLong(KEY_LOCK_AT, 0L) else null
        set(value) = (if (value == null) prefs.edit().remove(KEY_LOCK_AT) else prefs.edit().putLong(KEY_LOCK_AT, value)).apply()

    private companion object {
        const val PREFS = "obtalio_adb_lock"
        const val KEY_LOCK_AT = "lock_at"
    }
}
