/*
 * Shows at most one renewal notification per reminder slot and keeps one alarm set for the next
 * slot. Slots fall at warn-from plus whole multiples of the served interval, up to the served end.
 * reconcile cancels the alarm, finds the latest slot reached, and compares it with the slot count
 * stored in device-protected prefs for the same warn-from. It notifies when the slot is newer,
 * saves the count and arms the alarm for the following slot. Grace changes the notification's
 * wording.
 */
package com.obtalio.core.engine.billing

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import com.obtalio.core.data.prefs.DeviceProtectedPrefs
import com.obtalio.core.data.prefs.LifecycleStore
import com.obtalio.core.engine.R
import com.obtalio.core.engine.model.AdultState
import com.obtalio.core.engine.policy.TrustedClock
import java.text.DateFormat
import java.util.Date

/**
 * Renewal reminders: from the served warn-from time, one every served interval until the served
 * end, while the account is in trial, paid or grace and not lifetime. Each reminder shows once.
 */
object ReminderScheduler {
    private const val CHANNEL = "subscription"
    /**
     * One fixed id, so each reminder replaces the one before it in the shade.
     */
    private const val NOTIFICATION_ID = 2
    private const val PREFS = "engine_reminders"
    private const val KEY_SCHEDULE = "warn_from"
    private const val KEY_FIRED = "fired"
    private const val HOUR_MS = 3_600_000L
    private const val DAY_MS = 86_400_000L
    private val REMINDED = setOf(AdultState.TRIAL, AdultState.ACTIVE, AdultState.GRACE)

    /** Shows the reminder that fell due and was not shown yet, and sets the alarm for the next. */
    fun reconcile(context: Context) {
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return
        val alarm = BillingAlarmReceiver.pending(context, BillingAlarmReceiver.REMIND)
        // Cancelled up front, so every early return below leaves no reminder alarm set.
        alarms.cancel(alarm)
        val store = LifecycleStore(context)
        val state = AdultState.parse(store.state)
        val warnFrom = store.warnFromServer
        val interval = store.intervalHours * HOUR_MS
        if (warnFrom == null || interval <= 0 || store.lifetime || state !in REMINDED) return

        val now = TrustedClock(context).nowMs()
        val until = store.untilServer ?: Long.MAX_VALUE
        val prefs = DeviceProtectedPrefs.open(context, PREFS)
        // A new schedule starts its count afresh.
        val fired = if (prefs.getLong(KEY_SCHEDULE, -1L) == warnFrom) prefs.getLong(KEY_FIRED, -1L) else -1L
        // Index of the latest slot reached so far, or -1 before warn-from. Example: with a 24-hour
        // interval, warn-from plus 50 hours gives 50 / 24 = 2.
        val due = if (now < warnFrom) -1L else (now - warnFrom) / interval
        // Only the latest slot is shown, so missed slots fold into one notification, and only if
        // that slot falls at or before the end.
        if (due > fired && warnFrom + due * interval <= until) notify(context, state == AdultState.GRACE, store, now)
        // maxOf keeps the stored count from going back, and the count is written even when nothing
        // is shown.
        prefs.edit().putLong(KEY_SCHEDULE, warnFrom).putLong(KEY_FIRED, maxOf(due, fired)).apply()

        val next = warnFrom + (maxOf(due, fired) + 1) * interval
        // next is on the trusted clock; its distance from now is added to the phone clock to set
        // the alarm.
        if (next <= until) alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (next - now), alarm)
    }

    private fun notify(context: Context, grace: Boolean, store: LifecycleStore, now: Long) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, context.getString(R.string.subscription_channel), NotificationManager.IMPORTANCE_DEFAULT),
        )
        val title: String
        val text: String
        if (grace) {
            // Days left, rounded up: 36 hours gives 2, and at or past the end the coercion still
            // gives 1.
            val days = store.untilServer?.let { ((it - now + DAY_MS - 1) / DAY_MS).coerceAtLeast(1L).toInt() }
            title = days?.let { context.resources.getQuantityString(R.plurals.notif_grace_days, it, it.toString()) }
                ?: context.getString(R.string.notif_renew_to_keep)
            text = context.getString(R.string.notif_grace_body)
        } else {
            title = context.getString(R.string.notif_renew_to_keep)
            // Without an expiry the body is empty.
            text = store.expiresAtServer
                ?.let { context.getString(R.string.notif_expires_on, DateFormat.getDateInstance().format(Date(it))) }
                .orEmpty()
        }
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.let { PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE) }
        manager.notify(
            NOTIFICATION_ID,
            Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_engine_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build(),
        )
    }
}
