/*
 * Keeps the debugging lock in step with policy. armIfNew copies the served lock time into the
 * store, and enforceIfDue sets or lifts the device-owner restriction based on that stored time.
 */
package com.obtalio.core.engine.hardening

import android.content.Context
import android.os.UserManager
import com.obtalio.core.data.prefs.AdbLockStore
import com.obtalio.core.engine.policy.DeviceOwnerManager
import com.obtalio.core.engine.spi.EngineHooks

/**
 * The debugging (ADB) lock: armed with the time the policy serves for it, and held from that time
 * on by the debugging-features restriction.
 */
class AdbLockScheduler(context: Context, private val store: AdbLockStore) {
    private val owner = DeviceOwnerManager(context)

    /** Arms the lock the snapshot's policy asks for, when it differs from the armed one; none disarms. */
    fun armIfNew() {
        if (!EngineHooks.snapshotLoaded()) return
        val hardening = EngineHooks.snapshot().hardening
        // A lock requested without a served time is stored as 0, which is due at once; no lock
        // stores null.
        val at = if (hardening.lockAdb) hardening.adbLockAtServer ?: 0L else null
        if (at != store.lockAt) store.lockAt = at
    }

    /** Holds the restriction once the armed time has come, and lifts it while nothing is armed. */
    fun enforceIfDue() {
        val at = store.lockAt
        // Null or a future time lifts the restriction, so disarming also frees debugging at the
        // next enforce.
        owner.restrict(UserManager.DISALLOW_DEBUGGING_FEATURES, at != null && EngineHooks.nowMs() >= at)
    }

    /** Forgets the armed lock, for a removal. */
    internal fun disarm() {
        store.lockAt = null
    }
}
