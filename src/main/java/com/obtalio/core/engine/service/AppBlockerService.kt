/*
 * A foreground service posts one enforcement pass to a single worker thread every three seconds,
 * and again on each package install, removal or change. A pass advances the engine through
 * EngineHooks, then gives DeviceOwnerManager the sets to suspend and hide, which are empty when
 * not enforcing, so everything it held is lifted. Hardening, private DNS, the kiosk and bounce
 * counting follow. Passes share one thread and never overlap.
 */
package com.obtalio.core.engine.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.usage.UsageStatsManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.obtalio.core.engine.R
import com.obtalio.core.engine.limit.UsageLedger
import com.obtalio.core.engine.model.EnforcementSnapshot
import com.obtalio.core.engine.model.RuleKind
import com.obtalio.core.engine.policy.DeviceOwnerManager
import com.obtalio.core.engine.policy.UnsuspendablePackages
import com.obtalio.core.engine.report.BounceLog
import com.obtalio.core.engine.spi.EngineHooks
import com.obtalio.core.engine.time.TrueZones
import java.util.concurrent.Executors

/**
 * The foreground service that ticks the engine and keeps blocked apps from the user. Every
 * [TICK_MS] it runs the registered ticks, then, while enforcing, suspends the apps that app rules
 * block or whose daily limit is used up, hides what the snapshot hides, holds the hardening
 * restrictions, and asserts the kiosk. A change to the installed apps ticks at once.
 */
class AppBlockerService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One thread, so timer and broadcast passes run one after another, and shownEnforcing and
     * lastBounced are only touched there.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private lateinit var owner: DeviceOwnerManager
    private var shownEnforcing: Boolean? = null
    /**
     * The blocked package last seen in front, or null; a bounce counts only when this changes to a
     * new blocked package.
     */
    private var lastBounced: String? = null

    private val tick = object : Runnable {
        override fun run() {
            worker.execute(::enforce)
            // Rescheduled at once, however long the pass takes; if passes run slower than TICK_MS,
            // they queue on the worker.
            handler.postDelayed(this, TICK_MS)
        }
    }

    /**
     * A package change triggers a pass at once instead of waiting for the next tick, and tells the
     * hooks the drawer changed.
     */
    private val packageChanges = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            EngineHooks.drawerChanged()
            worker.execute(::enforce)
        }
    }

    override fun onCreate() {
        super.onCreate()
        owner = DeviceOwnerManager(this)
        TrueZones.restore(this)
        getSystemService(UsageStatsManager::class.java)?.let { UsageLedger.init(it) }
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.protection_channel), NotificationManager.IMPORTANCE_LOW),
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification(false), ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
        } else {
            startForeground(NOTIFICATION_ID, notification(false))
        }
        // Package broadcasts carry a package: URI, so without this scheme the filter matches none
        // of them.
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addAction(Intent.ACTION_PACKAGE_CHANGED)
            addDataScheme("package")
        }
        registerReceiver(packageChanges, filter)
        // The first tick runs as soon as the main thread is free, not after TICK_MS.
        handler.post(tick)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        // The timer and receiver stop before the worker shuts down, so nothing calls execute on a
        // shut-down executor; a pass already queued still runs.
        handler.removeCallbacks(tick)
        unregisterReceiver(packageChanges)
        worker.shutdown()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** One engine tick; runs on the worker thread. */
    private fun enforce() {
        try {
            // One clock reading serves the whole pass, so the tick, rules, usage and bounce all
            // agree on now.
            val now = EngineHooks.nowMs()
            EngineHooks.tick(now)
            val enforcing = EngineHooks.enforcing()
            showState(enforcing)
            // A teardown lifts everything itself; before the first snapshot nothing is known.
            if (EngineHooks.teardown.inProgress() || !EngineHooks.snapshotLoaded()) return
            val snapshot = EngineHooks.snapshot()
            // The day's usage is read only when a limit rule needs it.
            val limited = snapshot.rules.any { !it.isSite && it.kind == RuleKind.LIMIT }
            val used = if (enforcing && limited) UsageLedger.todayByPackage(now, snapshot.modeSettings.timeZoneId) else emptyMap()
            // When not enforcing, the empty set makes holdSuspended lift every suspension it
            // recorded.
            val blocked = if (enforcing) blockedPackages(snapshot, now, used) else emptySet()
            // holdSuspended runs even with an empty set so earlier suspensions are lifted; its
            // refusals join the process-wide UnsuspendablePackages set.
            UnsuspendablePackages.add(owner.holdSuspended(blocked))
            // neverBlock packages are removed from hiding here, as blockedPackages removes them
            // from suspension; when not enforcing, everything this app hid is shown.
            owner.holdHidden(if (enforcing) snapshot.hidden - snapshot.neverBlock else emptySet())
            // Hardening and private DNS are only applied; they are not lifted here when enforcing
            // is false.
            if (enforcing) {
                owner.applyHardening(snapshot.hardening, snapshot.vpnAllowed)
                owner.ensurePrivateDnsEnforced(snapshot.privateDnsHost)
            }
            EngineHooks.kiosk?.assertNow()
            countBounce(blocked, now)
        } catch (e: Exception) {
            // A failure ends only this pass; the timer keeps scheduling the next one.
            Log.e(TAG, "Tick failed", e)
        }
    }

    /** Counts a bounce when a blocked app is found in the foreground, once per arrival. */
    private fun countBounce(blocked: Set<String>, nowMs: Long) {
        val foreground = if (blocked.isEmpty()) null else UsageLedger.foregroundPackage(nowMs)?.takeIf { it in blocked }
        // Example: blocked app X in front on three passes records one bounce; leaving for another
        // app and returning records a second.
        if (foreground != null && foreground != lastBounced) BounceLog.record(foreground, nowMs)
        lastBounced = foreground
    }

    /** Shows in the notification whether protection is on, when that changed. */
    private fun showState(enforcing: Boolean) {
        if (shownEnforcing == enforcing) return
        shownEnforcing = enforcing
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification(enforcing))
    }

    private fun notification(enforcing: Boolean): Notification {
        val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE)
        }
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_engine_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(if (enforcing) R.string.protection_notif else R.string.protection_notif_off))
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val TAG = "EngineBlocker"
        private const val CHANNEL = "protection"
        private const val NOTIFICATION_ID = 1
        /**
         * Three seconds between ticks, which bounds how late a started block or a used-up limit
         * takes effect.
         */
        private const val TICK_MS = 3_000L
        private const val MILLIS_PER_MINUTE = 60_000L

        /** Starts the service, or keeps it running. */
        fun start(context: Context) {
            try {
                // startForegroundService obliges the service to call startForeground soon, which
                // onCreate does. A refusal to start, such as a background-start limit, is only
                // logged.
                context.startForegroundService(Intent(context, AppBlockerService::class.java))
            } catch (e: Exception) {
                Log.e(TAG, "Could not start the blocker", e)
            }
        }

        /**
         * The app packages to suspend at [nowMs]: targets of blocks in force, and of limits whose
         * minutes [usedMs] has used up; never those of [EnforcementSnapshot.neverBlock].
         */
        internal fun blockedPackages(snapshot: EnforcementSnapshot, nowMs: Long, usedMs: Map<String, Long>): Set<String> =
            snapshot.rules.asSequence()
                .filter { !it.isSite }
                .filter { rule ->
                    rule.isPlainBlock(nowMs) || rule.kind == RuleKind.LIMIT && rule.minutesPerDay != null &&
                        (usedMs[rule.target] ?: 0L) >= rule.minutesPerDay * MILLIS_PER_MINUTE
                }
                .map { it.target }
                .toSet() - snapshot.neverBlock
    }
}
