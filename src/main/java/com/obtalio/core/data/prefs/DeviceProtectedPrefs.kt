package com.obtalio.core.data.prefs

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings

/**
 * Preferences in device-protected storage, readable before the user first unlocks after a boot
 * (Direct Boot), and the boot count that dates elapsed-time anchors.
 */
object DeviceProtectedPrefs {

    /** The preferences file [name] in device-protected storage. */
    fun open(context: Context, name: String): SharedPreferences =
        context.createDeviceProtectedStorageContext().getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * The system's count of boots. An elapsedRealtime reading is only comparable with another
     * taken under the same count, since elapsedRealtime restarts from zero at every boot.
     */
    fun bootCount(context: Context): Int =
        Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, 0)
}
