package com.obtalio.core.engine.calls

import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings

/** The grants a Strict session needs to silence calls and notifications. */
object StrictSessionAudio {

    /** The system request for the call-screening role. */
    fun callScreeningRequestIntent(context: Context): Intent =
        context.getSystemService(RoleManager::class.java)
            ?.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q }
            ?.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING)
            // Before the role existed, the default-apps screen is the nearest thing.
            ?: Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)

    /** Whether this app holds the call-screening role. */
    fun isCallScreeningRoleHeld(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            context.getSystemService(RoleManager::class.java)?.isRoleHeld(RoleManager.ROLE_CALL_SCREENING) == true

    /** Whether this app may change Do Not Disturb. */
    fun isDndGranted(context: Context): Boolean =
        context.getSystemService(NotificationManager::class.java)?.isNotificationPolicyAccessGranted == true
}
