package com.obtalio.core.data.prefs

import android.content.Context

/** The ADB lock's state, kept in device-protected storage for the scheduler that arms it. */
class AdbLockStore(context: Context) {

    @Suppress("unused")
    private val prefs = DeviceProtectedPrefs.open(context, PREFS)

    private companion object {
        const val PREFS = "obtalio_adb_lock"
    }
}
