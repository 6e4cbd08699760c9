package com.obtalio.adults.sync

import android.content.Context
import android.util.Log

import com.obtalio.core.data.prefs.FirstRunStore
import com.obtalio.core.data.prefs.LifecycleStore
import com.obtalio.core.data.prefs.ProtectionStore
import com.obtalio.core.data.prefs.TeardownStore
import com.obtalio.core.data.repo.EventsRepository
import com.obtalio.core.data.repo.ModeSettingsRepository
import com.obtalio.core.data.repo.OutboxRepository
import com.obtalio.core.data.repo.UsageRepository
import com.obtalio.core.engine.billing.ReminderReconcileWorker
import com.obtalio.core.engine.billing.ReminderScheduler
import com.obtalio.core.engine.hardening.AdbLockScheduler
import com.obtalio.core.engine.limit.UsageLedger
import com.obtalio.core.engine.mode.KioskAsserter
import com.obtalio.core.engine.mode.KioskController
import com.obtalio.core.engine.policy.DeviceOwnerManager
import com.obtalio.core.engine.policy.TrustedClock
import com.obtalio.core.engine.report.BounceLog
import com.obtalio.core.engine.report.DeviceEvents
import com.obtalio.core.engine.report.ProcessStart
import com.obtalio.core.engine.spi.EngineHooks
import com.obtalio.core.engine.spi.SnapshotFeed
import com.obtalio.core.network.dto.FcmTokenBody

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Wires the Adults side to its backend, in one place, at process start.
 *
 * It plugs together the engine hooks, the upload of the FCM token ([FcmTokenRegistrar] → outbox),
 * and the bridge from the engine's [DeviceEvents] to the local event log.
 */
@Singleton
class SyncBootstrap @Inject constructor(
    @ApplicationContext private val context: Context,
    private val snapshotHolder: SnapshotHolder,
    private val coordinator: SyncCoordinator,
    private val events: EventsRepository,
    private val outbox: OutboxRepository,
    private val teardown: TeardownStore,
    private val ticks: EnforcementTicks,
    private val provisioning: ProvisioningBinder,
    private val sessionWire: SessionWireCodec,
    private val commandAcks: CommandAckBinder,
    private val adbLock: AdbLockScheduler,
    private val usage: UsageRepository,
    private val modeSettings: ModeSettingsRepository,
    private val json: Json,
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later event, bounce and
     * token writes still run. IO threads keep the disk and unlock waits off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun start() {
        // Bind the trusted clock, teardown flag and protection gate before anything evaluates.
        val clock = TrustedClock(context)
        // Both hooks are lambdas, so each call reads the clock and the halted flag at that moment
        // rather than a value captured here.
        EngineHooks.setClock { clock.nowMs() }
        EngineHooks.setTeardown { teardown.halted }
        EngineHooks.setProtection(AdultsProtectionGate(ProtectionStore(context), LifecycleStore(context), FirstRunStore(context)))

        // Wiring only — set up synchronously; the bridges queue their work on [scope].
        bindEventSink()
        bindBlockedAttempts()
        bindFcmUploader()
        bindModes()
        // Re-arm the reminder schedule on a Direct Boot start as well.
        EngineHooks.addDirectBootTask { ReminderScheduler.reconcile(it) }
        snapshotHolder.start()

        // Sync starts only once storage is readable after unlock.
        startSyncWhenUnlocked()
    }

    /**
     * Waits off the main thread until the user is unlocked, then starts sync and schedules the
     * reminder reconcile worker. `launch` keeps [start] non-blocking.
     */
    private fun startSyncWhenUnlocked() {
        scope.launch {
            // Suspends until the user is unlocked. The coordinator and the reminder worker are
            // started only after that.
            SnapshotFeed.awaitReadable { ProcessStart.isUserUnlocked(context) }
            coordinator.start()
            scheduleReminderWorker()
        }
    }

    /**
     * Tries to queue the reminder reconcile worker, waiting between tries. After the last failed
     * try it logs instead of crashing.
     */
    private suspend fun scheduleReminderWorker() {
        repeat(REMINDER_SCHEDULE_TRIES) { attempt ->
            try {
                ReminderReconcileWorker.schedule(context)
                // Returns from scheduleReminderWorker, not just this try, so the final error log
                // is skipped once scheduling succeeds.
                return
            } catch (e: Exception) {
                Log.w(TAG, "Reminder worker not scheduled (try ${attempt + 1}): ${e.javaClass.simpleName}")
                // The wait also follows the sixth failure, so the error below is logged about 6 ×
                // 20 s = 120 s after the first try.
                delay(REMINDER_SCHEDULE_RETRY_MS)
            }
        }
        Log.e(TAG, "Could not schedule the reminder reconcile worker in this process")
    }

    private companion object {
        const val TAG = "AdultsBootstrap"
        /** Try budget: 6 tries, 20 s apart. */
        const val REMINDER_SCHEDULE_TRIES = 6
        /**
         * With 6 tries, the budget is 6 × 20 s = 120 s of waiting.
         */
        const val REMINDER_SCHEDULE_RETRY_MS = 20_000L
        /** The outbox kind and client id the FCM token is queued under. */
        const val FCM_CLIENT_ID = "fcm_token"
    }

    /** Wire the engine's mode decisions to the Adults backing, and the drawer change callback. */
    private fun bindModes() {
        val dpm = DeviceOwnerManager(context)
        val kiosk = KioskController(dpm)
        // The apps removed from the current run are read back before the modes answer.
        RunNarrowing.init(context)
        EngineHooks.setModes(AdultsModes)
        EngineHooks.setKiosk(KioskAsserter(context, dpm, kiosk))
        EngineHooks.setAdbLock(adbLock)
        EngineHooks.setProvisioning(provisioning)
        EngineHooks.setSessionWire(sessionWire)
        EngineHooks.setCommandAcks(commandAcks)
        EngineHooks.setDrawerChanges { coordinator.onDrawerChanged() }
        ticks.register()
    }

    private fun bindEventSink() {
        DeviceEvents.bind { event ->
            // Await unlock inside the coroutine so the write stays off the main thread and
            // waits until storage is readable.
            scope.launch {
                try {
                    // Each event waits for unlock on its own, so events raised before unlock are
                    // held and written afterwards. With several IO threads, they may be written in
                    // a different order than they were raised.
                    SnapshotFeed.awaitReadable { ProcessStart.isUserUnlocked(context) }
                    events.record(event.type, event.atMs, event.detail)
                } catch (e: Exception) {
                    Log.e(TAG, "Could not persist a ${event.type} event", e)
                }
            }
        }
    }

    /**
     * Counts a limit-gate bounce in the usage log, bucketed by day in the configured time zone.
     * Failures are logged, never thrown.
     */
    private fun bindBlockedAttempts() {
        BounceLog.bind { pkg, atMs ->
            // Write the count off-main.
            scope.launch {
                try {
                    // The time zone is read for every bounce, so a changed zone applies from the
                    // next bounce. A bounce near midnight can fall on a different day key
                    // depending on the zone.
                    val tz = modeSettings.currentOrDefault().tz
                    val dayKey = UsageLedger.dayKey(atMs, tz)
                    usage.recordBlockedAttempt(dayKey, pkg)
                } catch (e: Exception) {
                    Log.e(TAG, "Could not count a blocked attempt on $pkg", e)
                }
            }
        }
    }

    private fun bindFcmUploader() {
        // Encoding happens inside the try and off-main, so a serialization fault is only logged.
        FcmTokenRegistrar.bind { token ->
            scope.launch {
                try {
                    // Encoding happens per token, so each new token produces its own payload under
                    // the same client id.
                    val payloadJson = json.encodeToString(FcmTokenBody.serializer(), FcmTokenBody(token))
                    outbox.enqueueLatest(FCM_CLIENT_ID, payloadJson, FCM_CLIENT_ID, EngineHooks.nowMs())
                } catch (e: Exception) {
                    Log.e(TAG, "Could not queue the FCM token", e)
                }
            }
        }
    }
}
