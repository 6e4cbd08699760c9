package com.obtalio.adults.sync

import android.content.Context
import android.util.Log
import com.obtalio.adults.modes.ModeRunRecorder
import com.obtalio.core.data.repo.InstalledAppsRepository
import com.obtalio.core.data.repo.SubscriptionRepository
import com.obtalio.core.engine.billing.LifecycleTicker
import com.obtalio.core.engine.hardening.AdbLockScheduler
import com.obtalio.core.engine.policy.UnsuspendablePackages
import com.obtalio.core.engine.session.SessionEngine
import com.obtalio.core.engine.spi.EnforcementTick
import com.obtalio.core.engine.spi.EngineHooks
import com.obtalio.core.engine.teardown.Teardown
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The app module's enforcement tick.
 *
 * While a teardown is in progress the tick only resumes it. Otherwise it:
 *
 * 1. **Finishes what is due** through [SessionEngine.completeIfDue].
 *
 * 2. **Mirrors the derived lifecycle state** from [LifecycleTicker] into Room,
 *    and the current unsuspendable package set into the installed-apps store.
 *
 * 3. **Enforces the locks.** It arms the adb lock while the engine is
 *    enforcing ([EngineHooks.enforcing]) and runs the lock schedule.
 *
 * The in-flight CAS drops a tick rather than queueing it while the previous
 * one is still running.
 */
@Singleton
class EnforcementTicks @Inject constructor(
    @ApplicationContext private val context: Context,
    private val sessions: SessionEngine,
    private val teardown: Teardown,
    private val subscriptions: SubscriptionRepository,
    private val installedApps: InstalledAppsRepository,
    private val adbLock: AdbLockScheduler,
) : EnforcementTick {
    /**
     * SupervisorJob keeps the scope usable if a launched tick fails, so later ticks can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val inFlight = AtomicBoolean(false)

    /**
     * The unsuspendable set last handed to the repository; an equal set is
     * not written again.
     */
    private var mirroredUnsuspendable: Set<String>? = null

    fun register() {
        EngineHooks.addTick(this)
        EngineHooks.addTick(sessions)
        EngineHooks.addTick(ModeRunRecorder(context))
    }

    override fun onTick(nowMs: Long) {
        // A tick that arrives while the previous one is still running returns here and is dropped,
        // not queued.
        if (!inFlight.compareAndSet(false, true)) return
        scope.launch {
            try {
                // Teardown comes first, and the early return skips every other step. While a
                // teardown runs, nothing completes and no lock is armed or enforced.
                if (EngineHooks.teardown.inProgress()) {
                    teardown.resume()
                    return@launch
                }
                // The steps run in this order within one coroutine. A step runs only after the
                // previous one has returned.
                sessions.completeIfDue(nowMs)
                syncDerivedLifecycle(nowMs)
                mirrorUnsuspendable()
                // The adb lock is armed only while the engine is enforcing. The lock schedule
                // below runs on every tick that reaches it.
                if (EngineHooks.enforcing()) adbLock.armIfNew()
                adbLock.enforceIfDue()
            } catch (e: Exception) {
                Log.e(TAG, "Tick work failed", e)
            } finally {
                // The flag is cleared on every exit, including the teardown return and a thrown
                // exception. Otherwise no tick would run again.
                inFlight.set(false)
            }
        }
    }

    /**
     * Evaluate the lifecycle and store it in Room whenever the ticker reports
     * a state.
     */
    private suspend fun syncDerivedLifecycle(nowMs: Long) {
        // A null state writes nothing, so the stored state stays as it was.
        val state = LifecycleTicker.evaluate(context, nowMs) ?: return
        subscriptions.setDerivedState(state)
        Log.d(TAG, "Lifecycle mirrored to Room as $state")
    }

    /**
     * Re-publish the unsuspendable package set when it differs from the one
     * last written.
     */
    private suspend fun mirrorUnsuspendable() {
        val unsuspendable = UnsuspendablePackages.current()
        // The field starts null, so the first tick always writes. It is only touched inside the
        // tick body, which the in-flight flag limits to one run at a time.
        if (unsuspendable == mirroredUnsuspendable) return
        installedApps.setUnsuspendable(unsuspendable)
        // The field is recorded only after the write returns, so a failed write is retried on the
        // next tick.
        mirroredUnsuspendable = unsuspendable
        Log.d(TAG, "Mirrored ${unsuspendable.size} unsuspendable package(s)")
    }

    private companion object {
        const val TAG = "AdultsTicks"
    }
}
