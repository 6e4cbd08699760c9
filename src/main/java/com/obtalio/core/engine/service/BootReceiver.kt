/*
 * Restarts enforcement after a reboot. Every boot broadcast this receiver gets restarts
 * AppBlockerService, and the locked-boot broadcast first runs the registered Direct Boot tasks.
 */
package com.obtalio.core.engine.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.obtalio.core.engine.spi.EngineHooks

/**
 * Brings the engine back after a reboot: on the locked (Direct Boot) start it runs the Direct
 * Boot tasks, and on either start it starts [AppBlockerService].
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_LOCKED_BOOT_COMPLETED) EngineHooks.runDirectBootTasks(context)
        AppBlockerService.start(context)
    }
}
