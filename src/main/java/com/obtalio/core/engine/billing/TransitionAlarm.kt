/*
 * Keeps one alarm aimed at the server's next lifecycle transition; its broadcast starts the engine
 * service and reconciles reminders.
 */
package com.obtalio.core.engine.billing

import android.app.AlarmManager
import android.content.Context
import com.obtalio.core.engine.policy.TrustedClock

/** Wakes the engine at the server's next lifecycle transition. */
object TransitionAlarm {

    /** Sets the alarm for [atMs] on the server's clock, or cancels it when [atMs] is null. */
    fun schedule(context: Context, atMs: Long?) {
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return
        val alarm = BillingAlarmReceiver.pending(context, BillingAlarmReceiver.TRANSITION)
        if (atMs == null) {
            alarms.cancel(alarm)
            return
        }
        // The alarm runs on the phone's clock: shift the server time by the skew between them.
        val wallAt = System.currentTimeMillis() + (atMs - TrustedClock(context).nowMs())
        // Allowed while idle, so Doze does not hold the transition back.
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, wallAt, alarm)
    }
}
