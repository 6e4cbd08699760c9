/*
 * isGranted reads the GET_USAGE_STATS app op for this app's uid, and openSettings sends the user
 * to the system screen where that op is switched on.
 */
package com.obtalio.core.engine.permission

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings

/** The usage-access grant the screen-time ledger needs. */
object UsageAccess {

    /** Whether this app may read usage stats. */
    fun isGranted(context: Context): Boolean {
        val ops = context.getSystemService(AppOpsManager::class.java) ?: return false
        // unsafeCheckOpNoThrow exists from Android 10; older builds fall back to the deprecated
        // checkOpNoThrow.
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        } else {
            @Suppress("DEPRECATION")
            ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        }
        // Only MODE_ALLOWED counts; MODE_DEFAULT and every other mode read as not granted.
        return mode == AppOpsManager.MODE_ALLOWED
    }

    /** Opens the system screen where usage access is granted. */
    fun openSettings(context: Context) {
        // The package URI asks the screen to open on this app's entry. NEW_TASK is needed because
        // the context may not be an activity.
        val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
            .setData(Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            // Some builds take no package on this screen.
            context.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
