/*
 * Holds process-wide hooks in volatile fields. Each setter replaces a hook whole, and readers take
 * it without locking, seeing either the old hook or the new one. Until something is set, the
 * engine runs on defaults: the system clock, no teardown, the gate off, an empty snapshot, a no-op
 * drawer callback and null optional hooks. Ticks and Direct Boot tasks accumulate in copy-on-write
 * lists, so a registration during a run does not disturb the iteration in progress.
 */
package com.obtalio.core.engine.spi

import android.content.Context
import android.util.Log
import com.obtalio.core.engine.hardening.AdbLockScheduler
import com.obtalio.core.engine.mode.KioskAsserter
import com.obtalio.core.engine.model.EnforcementSnapshot
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Where the product plugs into the engine: its clock, teardown flag, protection gate, mode
 * source, kiosk, ADB lock, provisioning, session wire, command acks, drawer-change callback, ticks,
 * Direct Boot tasks and snapshots. Each hook is set once at process start and read on any thread.
 */
object EngineHooks {
    private const val TAG = "EngineHooks"

    /** Whether a teardown is running. */
    fun interface TeardownFlag {
        fun inProgress(): Boolean
    }

    /**
     * Defaults to the wall clock. Once setClock runs, nowMs and every caller of it, SessionEngine
     * included, use the product's time source.
     */
    @Volatile private var clock: () -> Long = System::currentTimeMillis
    @Volatile private var teardownFlag = TeardownFlag { false }
    @Volatile private var gate: ProtectionGate? = null
    @Volatile private var modeSource: ModeSource? = null
    @Volatile private var kioskAsserter: KioskAsserter? = null
    @Volatile private var adbLockScheduler: AdbLockScheduler? = null
    @Volatile private var provisioningHooks: ProvisioningHooks? = null
    @Volatile private var wire: SessionWire? = null
    @Volatile private var acks: CommandAcks? = null
    @Volatile private var drawerChanges: () -> Unit = {}
    /**
     * The list is never cleared or deduplicated, so a tick added twice runs twice per engine tick.
     */
    private val ticks = CopyOnWriteArrayList<EnforcementTick>()
    private val directBootTasks = CopyOnWriteArrayList<(Context) -> Unit>()

    /** The snapshot source; EMPTY is read until one is set. */
    @Volatile var snapshots: SnapshotSource? = null

    /**
     * Read-only views of the hooks. Callers must null-check the nullable ones, as SessionEngine
     * and Teardown do with ?. calls.
     */
    val teardown: TeardownFlag get() = teardownFlag
    val modes: ModeSource? get() = modeSource
    val kiosk: KioskAsserter? get() = kioskAsserter
    val adbLock: AdbLockScheduler? get() = adbLockScheduler
    val provisioning: ProvisioningHooks? get() = provisioningHooks
    val sessionWire: SessionWire? get() = wire
    val commandAcks: CommandAcks? get() = acks

    fun setClock(clock: () -> Long) { this.clock = clock }
    fun setTeardown(flag: TeardownFlag) { teardownFlag = flag }
    fun setProtection(gate: ProtectionGate) { this.gate = gate }
    fun setModes(source: ModeSource) { modeSource = source }
    fun setKiosk(kiosk: KioskAsserter) { kioskAsserter = kiosk }
    fun setAdbLock(lock: AdbLockScheduler) { adbLockScheduler = lock }
    fun setProvisioning(hooks: ProvisioningHooks) { provisioningHooks = hooks }
    fun setSessionWire(wire: SessionWire) { this.wire = wire }
    fun setCommandAcks(acks: CommandAcks) { this.acks = acks }
    fun setDrawerChanges(onChange: () -> Unit) { drawerChanges = onChange }
    fun addTick(tick: EnforcementTick) { ticks += tick }
    fun addDirectBootTask(task: (Context) -> Unit) { directBootTasks += task }

    /** Now on the engine clock. */
    fun nowMs(): Long = clock()

    /** Whether this phone was activated; false until the product sets its gate. */
    fun activated(): Boolean = gate?.activated() == true

    /** Whether the engine enforces; false until the product sets its gate. */
    fun enforcing(): Boolean = gate?.enforcing() == true

    /** The current snapshot. */
    fun snapshot(): EnforcementSnapshot = snapshots?.current() ?: EnforcementSnapshot.EMPTY

    /** Whether a snapshot was built from storage yet. */
    fun snapshotLoaded(): Boolean = snapshots?.loaded() == true

    /** Runs every tick at [nowMs]; one failing tick does not stop the others. */
    internal fun tick(nowMs: Long) = ticks.forEach { runLogged { it.onTick(nowMs) } }

    /** Tells the product the launcher's apps changed. */
    internal fun drawerChanged() = runLogged(drawerChanges)

    /** Runs the tasks a Direct Boot start needs. */
    internal fun runDirectBootTasks(context: Context) = directBootTasks.forEach { runLogged { it(context) } }

    /**
     * Catches Exception but not Error, logs it and does not rethrow, so one failing tick, task or
     * drawer callback does not abort the rest of its loop.
     */
    private fun runLogged(work: () -> Unit) {
        try {
            work()
        } catch (e: Exception) {
            Log.e(TAG, "Hook failed", e)
        }
    }
}
