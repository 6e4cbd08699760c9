/*
 * Holds two independent flags in device-protected preferences, both false until set. Nothing here
 * links them, so halted and done can both be true at once, and only clear() resets them together.
 */
package com.obtalio.core.data.prefs

import android.content.Context

/**
 * The state of a protection removal. Device-protected, so a removal under way resumes before the
 * first unlock after a boot.
 */
class TeardownStore(context: Context) {

    private val prefs = DeviceProtectedPrefs.open(context, PREFS)

    /** True while a removal is under way; enforcement stands down. */
    var halted: Boolean
        get() = prefs.getBoolean(KEY_HALTED, false)
        set(value) = prefs.edit().putBoolean(KEY_HALTED, value).apply()

    /** True once a removal has completed. */
    var done: Boolean
        get() = prefs.getBoolean(KEY_DONE, false)
        set(value) = prefs.edit().putBoolean(KEY_DONE, value).apply()

    /**
     * Removes both keys, so halted and done read false again.
     */
    fun clear() {
        prefs.edit().clear().apply()
    }

    private companion object {
        const val PREFS = "obtalio_teardown"
        const val KEY_HALTED = "halted"
        const val KEY_DONE = "done"
    }
}
