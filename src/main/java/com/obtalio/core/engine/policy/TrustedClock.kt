/*
 * Returns a time carried forward from the server's rather than the phone's clock, falling back to
 * System.currentTimeMillis until a server anchor exists.
 */
package com.obtalio.core.engine.policy

import android.content.Context
import com.obtalio.core.data.prefs.ClockAnchorStore

/** The engine's clock: the server's time carried forward, so a changed phone clock moves nothing. */
class TrustedClock(context: Context) {
    private val anchors = ClockAnchorStore(context)

    /** Now on the server's time, or on the phone's clock before the server was first heard. */
    fun nowMs(): Long = anchors.serverNow() ?: System.currentTimeMillis()
}
