/*
 * Removes protection in a fixed order, driven by persisted state. TeardownStore's halted and done
 * flags gate each run, and device-protected prefs hold the commanding id and step list. begin and
 * beginLocal write that state before calling resume, so a restarted process can call resume again
 * and rerun the chosen steps. Only after every chosen step has run is done set, the blocker
 * service stopped and the command acknowledged.
 */
package com.obtalio.core.engine.teardown

import android.content.Context
import android.content.Intent
import android.util.Log
import com.obtalio.core.data.prefs.DeviceProtectedPrefs
import com.obtalio.core.data.prefs.TeardownStore
import com.obtalio.core.engine.policy.DeviceOwnerManager
import com.obtalio.core.engine.service.AppBlockerService
import com.obtalio.core.engine.session.SessionEngine
import com.obtalio.core.engine.spi.EngineHooks

/**
 * Removes protection: ends the open session, lifts every block, restriction and lock, and gives
 * up the device-owner role. A removal the server commands is kept in [TeardownStore] (and its
 * command and steps here) so it resumes after a restart, and is acknowledged once done. The
 * server may name the [STEPS] to run; without a list all run, in that order.
 */
class Teardown(
    private val context: Context,
    private val store: TeardownStore,
    private val sessions: SessionEngine,
) {
    private val owner = DeviceOwnerManager(context)
    private val prefs = DeviceProtectedPrefs.open(context, PREFS)

    /** Begins the removal the server commanded as [commandId], with its [steps] (all when null). */
    suspend fun begin(commandId: String, steps: List<String>?) {
        // Saved before halted is set, so a later resume finds the command and its steps. A null
        // list removes the key, which means all steps.
        prefs.edit().putString(KEY_COMMAND, commandId).putString(KEY_STEPS, steps?.joinToString(",")).apply()
        store.halted = true
        resume()
    }

    /** Carries a removal under way through to its end. */
    suspend fun resume() {
        // Runs nothing unless a removal is halted and not yet done, so calls after completion do
        // nothing.
        if (!store.halted || store.done) return
        // A saved "release,clear_owner" skips ending the session. Unknown names are ignored, and
        // the run order is always the one below, not the list's.
        val steps = prefs.getString(KEY_STEPS, null)?.split(",")?.toSet() ?: STEPS.toSet()
        if (STEP_END_SESSION in steps) sessions.endForRemoval()
        if (STEP_RELEASE in steps) {
            owner.releaseAll()
            EngineHooks.adbLock?.disarm()
        }
        if (STEP_CLEAR_OWNER in steps) owner.clearDeviceOwner()
        // Set only after the steps, so a process stopped before this point reruns them on the next
        // resume.
        store.done = true
        context.stopService(Intent(context, AppBlockerService::class.java))
        prefs.getString(KEY_COMMAND, null)?.let { EngineHooks.commandAcks?.queue(it, "done", null) }
        Log.w(TAG, "Protection removed")
    }

    /** Removes protection on the user's own word, before an account is bound; true once the role is given up. */
    suspend fun beginLocal(): Boolean {
        // Clearing the prefs drops any saved command and step list, so all steps run and no
        // acknowledgement is queued.
        prefs.edit().clear().apply()
        store.halted = true
        resume()
        // Success is judged by whether the role is actually gone, not by the done flag.
        return !owner.isDeviceOwner()
    }

    /** Calls off a local removal that did not finish, so enforcement resumes; a commanded one goes on. */
    fun abandonLocal() {
        // Only a commanded removal has a saved command id, which is how it is told apart from a
        // local one and left running.
        if (store.halted && !store.done && prefs.getString(KEY_COMMAND, null) == null) store.clear()
    }

    private companion object {
        const val TAG = "EngineTeardown"
        const val PREFS = "engine_teardown"
        const val KEY_COMMAND = "command_id"
        const val KEY_STEPS = "steps"
        const val STEP_END_SESSION = "end_session"
        const val STEP_RELEASE = "release"
        const val STEP_CLEAR_OWNER = "clear_owner"
        val STEPS = listOf(STEP_END_SESSION, STEP_RELEASE, STEP_CLEAR_OWNER)
    }
}
