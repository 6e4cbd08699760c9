package com.obtalio.adults.sync

import android.content.Context
import android.content.SharedPreferences

/**
 * Packages removed for one run, persisted in device-protected preferences and scoped to that run's
 * key.
 */
object RunNarrowing {

    private const val PREFS = "run_narrowing"
    private const val KEY_RUN = "run"
    private const val KEY_REMOVED = "removed"

    private data class State(val runKey: String?, val removed: Set<String>)

    // One immutable snapshot swapped atomically: a reader observes the run key and its removals
    // together.
    @Volatile
    private var state = State(runKey = null, removed = emptySet())
    @Volatile private var prefs: SharedPreferences? = null

    /** Restores the persisted run and its removals. */
    fun init(context: Context) {
        // Device-protected storage stays readable before the user first unlocks the device.
        val p = context.createDeviceProtectedStorageContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        state = State(
            runKey = p.getString(KEY_RUN, null),
            removed = p.getStringSet(KEY_REMOVED, null)?.toSet() ?: emptySet(),
        )
    }

    /** Packages removed for [runKey] — empty for any other run. */
    fun removedFor(runKey: String): Set<String> {
        val s = state
        return if (s.runKey == runKey) s.removed else emptySet()
    }

    /** Records one removal against [runKey], replacing any other run's removals. */
    @Synchronized
    fun remove(runKey: String, packageName: String) {
        require(runKey.isNotBlank() && packageName.isNotBlank())
        // This is empty when the stored run differs, so the first removal for a new run drops the
        // previous run's set instead of adding to it.
        val base = removedFor(runKey)
        state = State(runKey, base + packageName)
        // Before init, prefs is null and the removal is kept in memory only.
        prefs?.edit()
            ?.putString(KEY_RUN, runKey)
            ?.putStringSet(KEY_REMOVED, state.removed)
            ?.apply()
    }
}
