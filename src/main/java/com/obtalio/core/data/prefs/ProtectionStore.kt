/*
 * Keeps two flags in device-protected preferences, both false until written. clear() resets both,
 * including everEnforced, which otherwise turns false only through an explicit write.
 */
package com.obtalio.core.data.prefs

import android.content.Context

/** Whether an account is bound to this device, and whether it was ever enforced. */
class ProtectionStore(context: Context) {

    private val prefs = DeviceProtectedPrefs.open(context, PREFS)

    var accountBound: Boolean
        get() = prefs.getBoolean(KEY_ACCOUNT_BOUND, false)
        /**
         * Renamed on the JVM so the property setter and setAccountBound can coexist. Both write
         * the same key.
         */
        @JvmName("putAccountBound") set(value) = prefs.edit().putBoolean(KEY_ACCOUNT_BOUND, value).apply()

    fun setAccountBound(bound: Boolean) {
        accountBound = bound
    }

    /** True once this device has been enforced. */
    var everEnforced: Boolean
        get() = prefs.getBoolean(KEY_EVER_ENFORCED, false)
        set(value) = prefs.edit().putBoolean(KEY_EVER_ENFORCED, value).apply()

    /**
     * Removes both keys, so the getters fall back to false.
     */
    fun clear() {
        prefs.edit().clear().apply()
    }

    private companion object {
        const val PREFS = "obtalio_protection"
        const val KEY_ACCOUNT_BOUND = "account_bound"
        const val KEY_EVER_ENFORCED = "ever_enforced"
    }
}
