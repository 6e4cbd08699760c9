package com.obtalio.core.engine.report

import android.content.Context
import android.os.UserManager

/** Facts about the state the process started in. */
object ProcessStart {

    /** Whether the user has unlocked since boot, so credential-protected storage is readable. */
    fun isUserUnlocked(context: Context): Boolean =
        context.getSystemService(UserManager::class.java)?.isUserUnlocked ?: true
}
