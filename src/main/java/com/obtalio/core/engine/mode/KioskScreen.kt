/*
 * Holds the kiosk the lock screen last reported, which KioskAsserter checks before launching it.
 */
package com.obtalio.core.engine.mode

/** What the lock screen shows right now, as it reports it. */
object KioskScreen {

    /** The kiosk on screen, or [Kiosk.NONE] while the lock screen is away. */
    @Volatile
    var shown: Kiosk = Kiosk.NONE
        private set

    /** The lock screen came to the front showing [kiosk]. */
    fun onShown(kiosk: Kiosk) {
        shown = kiosk
    }

    /** The lock screen showing [kiosk] left the front. */
    fun onHidden(kiosk: Kiosk) {
        // A hide for another kiosk is ignored, so a stale report cannot clear a newer one.
        if (shown == kiosk) shown = Kiosk.NONE
    }
}
