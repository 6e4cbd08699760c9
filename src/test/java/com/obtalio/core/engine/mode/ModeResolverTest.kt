/*
 * Checks which kiosk ModeResolver picks from an enforcement snapshot and when that mode ends.
 * Every case starts from one fixed instant, a sleep window around it and a study session that ends
 * a minute later. The expectations rank a paused lifecycle above an open session and an open
 * session above sleep, and they read a scheduled custom mode's end when it runs alone.
 */
package com.obtalio.core.engine.mode

import com.obtalio.core.engine.model.AdultState
import com.obtalio.core.engine.model.EnforcementSnapshot
import com.obtalio.core.engine.model.LifecycleSnapshot
import com.obtalio.core.engine.model.ModeSettingsSnapshot
import com.obtalio.core.engine.model.SessionSnapshot
import com.obtalio.core.engine.model.SessionType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ModeResolverTest {
    /** Midnight UTC; the sleep window below runs 23:00 to 01:00 UTC. */
    private val now = 1_717_372_800_000L
    /**
     * Start 1380 is above end 60, so the window wraps midnight; at now it is open and it closes at
     * 01:00, which is now + 3_600_000.
     */
    private val sleep = ModeSettingsSnapshot(
        timeZoneId = "UTC", sleepEnabled = true, sleepStartMin = 23 * 60, sleepEndMin = 60, sleepApps = setOf("clock"),
    )
    private val study = SessionSnapshot("s", SessionType.STUDY, false, setOf("notes"), now + 60_000L)

    @Test
    fun anOpenSessionOutranksSleepAndStrictAllowsNothing() {
        val snap = EnforcementSnapshot(session = study, modeSettings = sleep)
        assertEquals(Resolved(Kiosk.STUDY, setOf("notes"), null), ModeResolver.resolve(snap, now))
        assertEquals(now + 60_000L, ModeResolver.endsAtMs(snap, now))

        // This is the same session typed STRICT: its allowed set still holds notes, yet the
        // expected allowance is empty.
        val strict = snap.copy(session = study.copy(type = SessionType.STRICT))
        assertEquals(Resolved(Kiosk.STRICT, emptySet(), null), ModeResolver.resolve(strict, now))
    }

    @Test
    fun sleepHoldsOnceTheSessionEndsAndNothingHoldsOutsideIt() {
        val ended = EnforcementSnapshot(session = study.copy(endedAt = now - 1), modeSettings = sleep)
        assertEquals(Resolved(Kiosk.SLEEP, setOf("clock"), null), ModeResolver.resolve(ended, now))
        assertEquals(now + 3_600_000L, ModeResolver.endsAtMs(ended, now))

        // Two hours past midnight is 02:00, an hour after the sleep window closed and well after
        // the session ended.
        val morning = now + 2 * 3_600_000L
        assertEquals(Resolved.NONE, ModeResolver.resolve(ended, morning))
        assertNull(ModeResolver.endsAtMs(ended, morning))
    }

    @Test
    fun aReleasedLifecyclePausesThePhoneToItsLifelines() {
        val snap = EnforcementSnapshot(
            session = study,
            lifecycle = LifecycleSnapshot(AdultState.RELEASED),
            allowedWhileDevicePaused = setOf("dialer"),
            lifelineLockTaskOnly = setOf("incall"),
        )
        // Only this paused case fills the third field with the lifeline packages, and endsAtMs
        // gives null although the session inside it has an end.
        assertEquals(Resolved(Kiosk.STATE, setOf("dialer"), setOf("incall")), ModeResolver.resolve(snap, now))
        assertNull(ModeResolver.endsAtMs(snap, now))
    }

    @Test
    fun aScheduledCustomModeGivesTheEndWhenNothingElseRuns() {
        val custom = WeeklyWindow("c", "Reading", 127, 0, 30, setOf("books"))
        val snap = EnforcementSnapshot(modeSettings = ModeSettingsSnapshot(timeZoneId = "UTC", customWindows = listOf(custom)))
        assertEquals(now + 30 * 60_000L, ModeResolver.endsAtMs(snap, now))
    }
}
