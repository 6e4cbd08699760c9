/*
 * Routes the billing alarms: every one re-runs the reminder reconcile, and the transition alarm
 * first starts the engine service. The companion builds the PendingIntent that each scheduler
 * arms.
 */
package com.obtalio.core.engine.billing

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.obtalio.core.engine.service.AppBlockerService

/**
 * The billing alarms: a due reminder, the periodic reconcile, and the server's next lifecycle
 * transition, which also ticks the engine.
 */
class BillingAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == TRANSITION) AppBlockerService.start(context)
        ReminderScheduler.reconcile(context)
    }

    /**
     * All three intents share request code 0 and differ only in action. Each action therefore gets
     * its own PendingIntent, and asking again for the same action returns that one, so it can be
     * cancelled or replaced.
     */
    internal companion object {
        const val REMIND = "com.obtalio.core.engine.billing.REMIND"
        const val RECONCILE = "com.obtalio.core.engine.billing.RECONCILE"
        const val TRANSITION = "com.obtalio.core.engine.billing.TRANSITION"

        /** The broadcast an alarm of [action] sends to this receiver. */
        fun pending(context: Context, action: String): PendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            Intent(action).setClass(context, BillingAlarmReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }
}
