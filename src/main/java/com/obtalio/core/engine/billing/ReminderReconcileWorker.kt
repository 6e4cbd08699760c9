/*
 * Arms one repeating, inexact alarm that sends the reconcile broadcast every half day, starting
 * half a day from now.
 */
package com.obtalio.core.engine.billing

import android.app.AlarmManager
import android.content.Context
import android.os.SystemClock

/** Reconciles the renewal reminders twice a day, so a missed alarm is made up. */
object ReminderReconcileWorker {

    /** Sets the repeating reconcile; throws when there is no alarm service to set it with. */
    fun schedule(context: Context) {
        val alarms = checkNotNull(context.getSystemService(AlarmManager::class.java)) { "No alarm service" }
        // Elapsed time ignores wall-clock changes. Scheduling again with the same PendingIntent
        // replaces this alarm instead of adding one.
        alarms.setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_DAY,
            AlarmManager.INTERVAL_HALF_DAY,
            BillingAlarmReceiver.pending(context, BillingAlarmReceiver.RECONCILE),
        )
    }
}
