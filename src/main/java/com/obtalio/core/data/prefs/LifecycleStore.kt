/*
 * Holds the last served lifecycle policy as flat preference keys. write() replaces every field in
 * one editor and stores null times as absent keys. The named state is kept twice: servedState
 * mirrors each policy exactly, while state keeps the last non-null one.
 */
package com.obtalio.core.data.prefs

import android.content.Context

/**
 * The subscription lifecycle as last served, kept in device-protected storage for the readers
 * that run before the first unlock after a boot (the lifecycle ticker, the protection gate).
 */
class LifecycleStore(context: Context) {

    private val prefs = DeviceProtectedPrefs.open(context, PREFS)

    /** The state the last policy named; null when it named none. */
    val servedState: String? get() = prefs.getString(KEY_SERVED_STATE, null)

    /** The last state any policy named; a policy naming none keeps it. */
    val state: String? get() = prefs.getString(KEY_STATE, null)

    /**
     * Each timestamp reads back as null when its key is absent, which write() arranges by removing
     * the key for a null value.
     */
    val expiresAtServer: Long? get() = long(KEY_EXPIRES_AT)
    val warnFromServer: Long? get() = long(KEY_WARN_FROM)
    val untilServer: Long? get() = long(KEY_UNTIL)
    /**
     * 0 before any write or after clear().
     */
    val intervalHours: Int get() = prefs.getInt(KEY_INTERVAL_HOURS, 0)
    val nextContactMs: Long? get() = long(KEY_NEXT_CONTACT)
    val plan: String? get() = prefs.getString(KEY_PLAN, null)
    val lifetime: Boolean get() = prefs.getBoolean(KEY_LIFETIME, false)

    fun write(
        state: String?,
        expiresAtServer: Long?,
        warnFromServer: Long?,
        untilServer: Long?,
        intervalHours: Int,
        nextContactMs: Long?,
        plan: String?,
        lifetime: Boolean,
    ) {
        // Passing null to putString removes the key, so a policy naming no state or plan clears
        // servedState and plan.
        val edit = prefs.edit()
            .putString(KEY_SERVED_STATE, state)
            .putInt(KEY_INTERVAL_HOURS, intervalHours)
            .putString(KEY_PLAN, plan)
            .putBoolean(KEY_LIFETIME, lifetime)
        // Only a non-null state overwrites state. A policy naming active, then one naming none,
        // leaves servedState null and state still active.
        if (state != null) edit.putString(KEY_STATE, state)
        putLong(edit, KEY_EXPIRES_AT, expiresAtServer)
        putLong(edit, KEY_WARN_FROM, warnFromServer)
        putLong(edit, KEY_UNTIL, untilServer)
        putLong(edit, KEY_NEXT_CONTACT, nextContactMs)
        // A single apply makes every field of this policy land together.
        edit.apply()
    }

    /**
     * Also drops the sticky state, so every getter returns its default again.
     */
    fun clear() {
        prefs.edit().clear().apply()
    }

    private fun long(key: String): Long? = if (prefs.contains(key)) prefs.getLong(key, 0L) else null

    /** A null [value] removes the key, so [long] reads it back as null. */
    private fun putLong(edit: android.content.SharedPreferences.Editor, key: String, value: Long?) {
        if (value == null) edit.remove(key) else edit.putLong(key, value)
    }

    private companion object {
        const val PREFS = "obtalio_lifecycle"
        const val KEY_SERVED_STATE = "served_state"
        const val KEY_STATE = "state"
        const val KEY_EXPIRES_AT = "expires_at"
        const val KEY_WARN_FROM = "warn_from"
        const val KEY_UNTIL = "until"
        const val KEY_INTERVAL_HOURS = "interval_hours"
        const val KEY_NEXT_CONTACT = "next_contact"
        const val KEY_PLAN = "plan"
        const val KEY_LIFETIME = "lifetime"
    }
}
