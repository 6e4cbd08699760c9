/*
 * Holds one display sentence per group of refusals and picks the right one for an engine refusal
 * reason.
 */
package com.obtalio.adults.ui.modes

import com.obtalio.core.engine.session.SessionRefusal

/**
 * The UI's own refusal copy — engine reason codes → sentences here.
 */
data class RefusalMessages(
    val sessionRunning: String,
    val protectionOff: String,
    val floorItem: String,
    val invalidDuration: String,
    val sessionMandatory: String,
) {
    /**
     * This when has no else branch, so every reason must be listed here.
     */
    fun of(reason: SessionRefusal): String =
        when (reason) {
            SessionRefusal.SESSION_RUNNING -> sessionRunning
            // The kiosk state and protection being off share one sentence.
            SessionRefusal.STATE_KIOSK, SessionRefusal.PROTECTION_OFF -> protectionOff
            SessionRefusal.FLOOR_ITEM -> floorItem
            SessionRefusal.INVALID_DURATION -> invalidDuration
            SessionRefusal.SESSION_MANDATORY -> sessionMandatory
            // Having no session reuses the mandatory-session sentence.
            SessionRefusal.NO_SESSION -> sessionMandatory
        }
}
