/*
 * Checks the app op behind Android 13's restricted-settings gate for this app's uid. Below Android
 * 13, or without AppOpsManager, it reports no restriction.
 */
package com.obtalio.core.engine.permission

import android.app.AppOpsManager
import android.content.Context
import android.os.Build
import android.os.Process

/**
 * Android 13's "restricted settings": a sideloaded app cannot be granted usage or notification
 * access until the user allows restricted settings from its App info page.
 */
object RestrictedSettings {
    private const val OP_ACCESS_RESTRICTED_SETTINGS = "android:access_restricted_settings"

    /** Whether restricted settings are still locked for this app. */
    fun isRestricted(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        val ops = context.getSystemService(AppOpsManager::class.java) ?: return false
        return try {
            // MODE_ERRORED is the only mode read as locked; allowed, ignored and default modes all
            // count as unrestricted.
            ops.unsafeCheckOpNoThrow(OP_ACCESS_RESTRICTED_SETTINGS, Process.myUid(), context.packageName) ==
                AppOpsManager.MODE_ERRORED
        } catch (e: IllegalArgumentException) {
            // An unknown op on this build: nothing is restricted.
            false
        }
    }
}
