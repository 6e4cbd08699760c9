/*
 * Drives SessionEngine over an in-memory Room database, with EngineHooks supplying its clock,
 * protection state, request bodies and enforcement snapshot. Each test sets time, protection and
 * policy before it calls start, end or completeIfDue. Results are read back from the sessions
 * table, the outbox and SessionStore.
 */
package com.obtalio.core.engine.session

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.obtalio.adults.data.AdultsDatabase
import com.obtalio.core.data.prefs.SessionStore
import com.obtalio.core.data.repo.ModeSettingsRepository
import com.obtalio.core.data.repo.OutboxRepository
import com.obtalio.core.data.repo.SessionsRepository
import com.obtalio.core.engine.model.AdultState
import com.obtalio.core.engine.model.EnforcementSnapshot
import com.obtalio.core.engine.model.LifecycleSnapshot
import com.obtalio.core.engine.model.RuleKind
import com.obtalio.core.engine.model.RuleSnapshot
import com.obtalio.core.engine.model.SessionType
import com.obtalio.core.engine.spi.EngineHooks
import com.obtalio.core.engine.spi.ProtectionGate
import com.obtalio.core.engine.spi.SessionWire
import com.obtalio.core.engine.spi.SnapshotSource
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class SessionEngineTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = Room.inMemoryDatabaseBuilder(context, AdultsDatabase::class.java).build()
    private val sessions = SessionsRepository(db)
    private val store = SessionStore(context)
    private val engine = SessionEngine(context, sessions, ModeSettingsRepository(db), store)
    /**
     * The protection gate reads this on every call, so a test can flip it to turn enforcement off
     * in the middle of a run.
     */
    private var enforcing = true
    /**
     * The clock hook returns this field, so raising it moves the engine's time forward without
     * waiting.
     */
    private var now = 1_000_000L

    /**
     * Replaces the global snapshot source with one that always returns snapshot and reports itself
     * loaded.
     */
    private fun snapshot(snapshot: EnforcementSnapshot) {
        EngineHooks.snapshots = object : SnapshotSource {
            override fun current() = snapshot
            override fun loaded() = true
        }
    }

    @Before
    fun hooks() {
        EngineHooks.setClock { now }
        EngineHooks.setProtection(object : ProtectionGate {
            override fun activated() = true
            override fun enforcing() = enforcing
        })
        EngineHooks.setSessionWire(object : SessionWire {
            override fun startBody(
                clientId: String, type: SessionType, durationSec: Int, mandatory: Boolean,
                allowedPackages: Set<String>, modeClientId: String?, modeName: String?,
                clientStartedAtMs: Long, deviceNowMs: Long,
            ) = "start"
            // Fixed bodies are enough here, because the outbox check looks only at the queued
            // item's kind.
            override fun endBody(serverId: String) = "end"
        })
        snapshot(EnforcementSnapshot.EMPTY)
    }

    @After
    fun close() {
        db.close()
        // EngineHooks is global, so the snapshot source and the clock are put back; otherwise the
        // next test would read this test's fake time and policy.
        EngineHooks.snapshots = null
        EngineHooks.setClock(System::currentTimeMillis)
    }

    @Test
    fun startIsRefusedUnlessProtectedFreeAndAllowed() = runBlocking {
        // Each refusal is reached with the earlier conditions cleared: first a zero duration, then
        // protection off, then a released lifecycle, then an allowed package that a block rule
        // covers.
        assertEquals(SessionOutcome.Refused(SessionRefusal.INVALID_DURATION), engine.start(SessionType.STUDY, 0, false, emptySet()))
        enforcing = false
        assertEquals(SessionOutcome.Refused(SessionRefusal.PROTECTION_OFF), engine.start(SessionType.STUDY, 60, false, emptySet()))
        enforcing = true
        snapshot(EnforcementSnapshot(lifecycle = LifecycleSnapshot(AdultState.RELEASED)))
        assertEquals(SessionOutcome.Refused(SessionRefusal.STATE_KIOSK), engine.start(SessionType.STUDY, 60, false, emptySet()))
        snapshot(EnforcementSnapshot(rules = listOf(RuleSnapshot("r", "com.games", RuleKind.BLOCK))))
        assertEquals(SessionOutcome.Refused(SessionRefusal.FLOOR_ITEM), engine.start(SessionType.STUDY, 60, false, setOf("com.games")))

        // A mandatory start queues one start_session item in the outbox and records the type in
        // the store. While it runs, a second start and an early end are both refused.
        assertEquals(SessionOutcome.Started, engine.start(SessionType.STUDY, 60, true, setOf("com.notes")))
        assertEquals("study" to "start_session", store.type to OutboxRepository(db).oldest(8).single().kind)
        assertEquals(SessionOutcome.Refused(SessionRefusal.SESSION_RUNNING), engine.start(SessionType.STRICT, 60, true, emptySet()))
        assertEquals(SessionOutcome.Refused(SessionRefusal.SESSION_MANDATORY), engine.end())
    }

    @Test
    fun aSessionCompletesWhenDueAndEndsEarlyOnRequest() = runBlocking {
        engine.start(SessionType.STRICT, 60, false, emptySet())
        engine.completeIfDue(now)
        assertNotNull(sessions.openRow())
        // The shadow system clock and the hook clock both move 61 seconds, past the 60-second
        // length, so the session is due whichever clock the engine reads.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        now += 61_000L
        engine.completeIfDue(now)
        assertNull(sessions.openRow())
        assertNull(store.type)
        assertEquals(SessionOutcome.Refused(SessionRefusal.NO_SESSION), engine.end())

        // A session that is not mandatory may end early, and its history row records ended_early
        // as the reason.
        engine.start(SessionType.STUDY, 60, false, setOf("com.notes"))
        assertEquals(SessionOutcome.Ended, engine.end())
        assertEquals("ended_early", sessions.observeHistory(1).first().single().endedReason)
    }
}
