/*
 * Turns the stored lifecycle into the state that holds at a given time, and reports it only when
 * it changes. evaluate reads the store, derive applies the expiry rule, and a process-wide mirror
 * suppresses repeats.
 */
package com.obtalio.core.engine.billing

import android.content.Context
import com.obtalio.core.data.prefs.LifecycleStore
import com.obtalio.core.engine.model.AdultState

/**
 * Derives the lifecycle between policy fetches: a trial or paid period past its expiry is in
 * grace until the server says otherwise.
 */
object LifecycleTicker {
    /**
     * Lives only in memory, so the first evaluate after a process start reports the derived state
     * even if it is unchanged.
     */
    @Volatile private var mirrored: AdultState? = null

    /**
     * The state derived at [nowMs] from the last served lifecycle, when it differs from the one
     * this process returned last; null otherwise, and before any policy.
     */
    fun evaluate(context: Context, nowMs: Long): AdultState? {
        val store = LifecycleStore(context)
        val derived = derive(AdultState.parse(store.state), store.expiresAtServer, store.lifetime, nowMs) ?: return null
        if (derived == mirrored) return null
        mirrored = derived
        return derived
    }

    internal fun derive(state: AdultState?, expiresAt: Long?, lifetime: Boolean, nowMs: Long): AdultState? =
        if ((state == AdultState.TRIAL || state == AdultState.ACTIVE) && !lifetime && expiresAt != null && nowMs >= expiresAt) {
            AdultState.GRACE
        } else {
            state
        }
}
