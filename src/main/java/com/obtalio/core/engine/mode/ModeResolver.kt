/*
 * Maps a snapshot and a time to the kiosk holding the phone and to when that hold ends. Both
 * methods apply the same order: lifecycle, then an open session, then the sleep window. endsAtMs
 * also looks at scheduled custom windows in the settings' zone.
 */
package com.obtalio.core.engine.mode

import com.obtalio.core.engine.model.AdultState
import com.obtalio.core.engine.model.EnforcementSnapshot
import com.obtalio.core.engine.model.SessionType

/**
 * Picks the kiosk a snapshot holds the phone in, in order of precedence: a lifecycle that pauses
 * the phone, an open session, then the sleep window.
 */
object ModeResolver {

    /** The kiosk [snapshot] resolves to at [nowMs]. */
    fun resolve(snapshot: EnforcementSnapshot, nowMs: Long): Resolved {
        // Only a RELEASED lifecycle pauses the phone, and it wins even over an open Strict
        // session.
        if (snapshot.lifecycle.state == AdultState.RELEASED) {
            return Resolved(Kiosk.STATE, snapshot.allowedWhileDevicePaused, snapshot.lifelineLockTaskOnly)
        }
        // A session that is stored but not open at nowMs is ignored, leaving the decision to
        // sleep.
        val session = snapshot.session?.takeIf { it.isOpen(nowMs) }
        if (session != null) {
            return when (session.type) {
                // Strict gives an empty set, not null, so no app is offered.
                SessionType.STRICT -> Resolved(Kiosk.STRICT, emptySet(), null)
                SessionType.STUDY -> Resolved(Kiosk.STUDY, session.allowedPackages, null)
            }
        }
        val settings = snapshot.modeSettings
        if (SleepWindow.isOpen(settings.sleepEnabled, settings.sleepStartMin, settings.sleepEndMin, nowMs, settings.sleepZoneId)) {
            return Resolved(Kiosk.SLEEP, settings.sleepApps, null)
        }
        return Resolved.NONE
    }

    /**
     * When the mode holding the phone at [nowMs] ends: the session's end, the sleep window's, or
     * the end of the first scheduled custom mode to close. Null when nothing runs or the
     * lifecycle holds the phone.
     */
    fun endsAtMs(snapshot: EnforcementSnapshot, nowMs: Long): Long? {
        if (snapshot.lifecycle.state == AdultState.RELEASED) return null
        snapshot.session?.takeIf { it.isOpen(nowMs) }?.let { return it.endsAtMs }
        val settings = snapshot.modeSettings
        SleepWindow.endsAtMs(settings.sleepEnabled, settings.sleepStartMin, settings.sleepEndMin, nowMs, settings.sleepZoneId)
            ?.let { return it }
        // Among the custom windows running now, the one that ends first gives the time; null when
        // none runs.
        return WeeklyWindow.running(settings.customWindows, nowMs, settings.timeZoneId)?.endsAtMs(nowMs, settings.timeZoneId)
    }
}
