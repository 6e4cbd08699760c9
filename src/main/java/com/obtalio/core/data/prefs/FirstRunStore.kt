/*
 * Keeps onboarding completion, the provisioning channel and a first-run timestamp in
 * device-protected preferences. Each write is applied asynchronously, and reads default to false
 * or null before anything is written.
 */
package com.obtalio.core.data.prefs

import android.content.Context

/** How and when this device was provisioned, and whether onboarding has been finished. */
class FirstRunStore(context: Context) {

    private val prefs = DeviceProtectedPrefs.open(context, PREFS)

    var onboardingDone: Boolean
        get() = prefs.getBoolean(KEY_ONBOARDING_DONE, false)
        /**
         * The setter is renamed on the JVM so it does not clash with setOnboardingDone below. Both
         * write the same key.
         */
        @JvmName("putOnboardingDone") set(value) = prefs.edit().putBoolean(KEY_ONBOARDING_DONE, value).apply()

    fun setOnboardingDone(done: Boolean) {
        onboardingDone = done
    }

    /** How Device Owner was granted ("cable", "qr", ...); null before provisioning. */
    val channel: String? get() = prefs.getString(KEY_CHANNEL, null)

    fun recordChannel(channel: String) {
        prefs.edit().putString(KEY_CHANNEL, channel).apply()
    }

    /**
     * Overwrites any earlier value, so the last call wins.
     */
    fun markFirstRun(atMs: Long) {
        prefs.edit().putLong(KEY_FIRST_RUN, atMs).apply()
    }

    private companion object {
        const val PREFS = "obtalio_first_run"
        const val KEY_ONBOARDING_DONE = "onboarding_done"
        const val KEY_CHANNEL = "channel"
        const val KEY_FIRST_RUN = "first_run_at"
    }
}
