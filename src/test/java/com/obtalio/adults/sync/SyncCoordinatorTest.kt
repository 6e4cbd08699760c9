/*
 * Runs SyncCoordinator.refreshNow end to end against AdultsServerStub, with real repositories over
 * an in-memory Room database and a real AdultsApi aimed at the stub's base URL. The coordinator
 * and the test share the same db, outbox, rules, events and tokens objects, so what a pass writes
 * can be read straight back. Each test first calls signedUp, which runs one pass and then onboards
 * an account. The tests then check what a pass does with local rules, recorded events and the
 * policy etag, what an offline pass leaves queued, and how a row that keeps failing is parked
 * while the queue behind it drains. After each test the stub is stopped, the database closed and
 * the base-URL property cleared.
 */
package com.obtalio.adults.sync

import android.app.Application
import android.content.Context
import android.os.SystemClock
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.obtalio.adults.RunningApp.Companion.EMAIL
import com.obtalio.adults.RunningApp.Companion.NAME
import com.obtalio.adults.RunningApp.Companion.PASSWORD
import com.obtalio.adults.appApi
import com.obtalio.adults.data.AdultsDatabase
import com.obtalio.adults.data.FactorTermsRepository
import com.obtalio.adults.data.ModeTermsRepository
import com.obtalio.adults.data.StoreInfoCache
import com.obtalio.adults.network.AdultsApi
import com.obtalio.adults.network.AdultsApiProduct
import com.obtalio.adults.ui.rules.BlockTerm
import com.obtalio.adults.ui.rules.RuleCreates
import com.obtalio.core.data.TokenStore
import com.obtalio.core.data.db.entity.FactorTermEntity
import com.obtalio.core.data.prefs.ClockAnchorStore
import com.obtalio.core.data.prefs.FirstRunStore
import com.obtalio.core.data.prefs.LifecycleStore
import com.obtalio.core.data.prefs.RenewalScreenStore
import com.obtalio.core.data.prefs.SessionStore
import com.obtalio.core.data.prefs.TeardownStore
import com.obtalio.core.data.repo.CommandsRepository
import com.obtalio.core.data.repo.CustomModesRepository
import com.obtalio.core.data.repo.EventsRepository
import com.obtalio.core.data.repo.InstalledAppsRepository
import com.obtalio.core.data.repo.ModeSettingsRepository
import com.obtalio.core.data.repo.OutboxRepository
import com.obtalio.core.data.repo.RulesRepository
import com.obtalio.core.data.repo.SessionsRepository
import com.obtalio.core.data.repo.SiteBlocklistRepository
import com.obtalio.core.data.repo.UsageRepository
import com.obtalio.core.engine.policy.DeviceOwnerManager
import com.obtalio.core.engine.session.SessionEngine
import com.obtalio.core.engine.spi.EngineHooks
import com.obtalio.core.engine.teardown.Teardown
import com.obtalio.core.network.ApiCall
import com.obtalio.core.network.di.NetworkModule
import com.obtalio.core.network.dto.OnboardBody
import com.obtalio.core.network.interceptor.RevokedTokenHandler
import com.obtalio.stubs.AdultsServerStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Sync passes of the app's own classes against the server stand-in in stubs/. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SyncCoordinatorTest {

    /**
     * Started while the test instance is built, so every test gets a fresh running server; stop()
     * shuts it down.
     */
    private val stub = AdultsServerStub().start()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val json = NetworkModule.provideJson()
    private val tokens = TokenStore(context)
    private val teardownStore = TeardownStore(context)
    /**
     * This one handler is handed both to the API client and to the coordinator, so both react to a
     * revoked token through the same TeardownStore.
     */
    private val revoked = RevokedTokenHandler(teardownStore, AdultsApiProduct)
    private val api: AdultsApi = run {
        // The base-URL property is set in this initializer, ahead of appApi, and cleared in stop()
        // because a system property outlives the test instance.
        System.setProperty(NetworkModule.BASE_URL_PROPERTY, stub.baseUrl)
        appApi(context, tokens, revoked)
    }
    /**
     * A fresh in-memory database per test instance, shared by every repository below and closed in
     * stop().
     */
    private val db = Room.inMemoryDatabaseBuilder(context, AdultsDatabase::class.java).build()
    private val rules = RulesRepository(db)
    private val outbox = OutboxRepository(db)
    private val events = EventsRepository(db)
    private val commands = CommandsRepository(db)
    /**
     * Binds command acknowledgements to the commands table and the outbox; CommandExecutor below
     * receives it.
     */
    private val acks = CommandAckBinder(commands, outbox, json)
    /**
     * Built from real collaborators over the same db, api and tokens as the fields above, so the
     * assertions see exactly what a pass stored.
     */
    private val coordinator = run {
        val sessions = SessionsRepository(db)
        val modeSettings = ModeSettingsRepository(db)
        val factorTerms = FactorTermsRepository(db)
        val installedApps = InstalledAppsRepository(db)
        val mirror = PolicyMirror(
            context, db, SiteBlocklistRepository(db), factorTerms, ModeTermsRepository(db),
            ClockAnchorStore(context), LifecycleStore(context), RenewalScreenStore(context),
        )
        // The drainer sends queued outbox rows through api and updates the rule, mode, factor,
        // session and command tables it shares with the mirror.
        val drainer = MutationDrainer(api, outbox, rules, CustomModesRepository(db), factorTerms, sessions, commands, tokens, json)
        val teardown = Teardown(context, teardownStore, SessionEngine(context, sessions, modeSettings, SessionStore(context)))
        SyncCoordinator(
            api, tokens, CheckinBootstrap(context, api, tokens, FirstRunStore(context)), mirror, drainer,
            CommandExecutor(context, commands, acks, teardown), events, UsageRepository(db), installedApps,
            InstalledAppsScanner(context), modeSettings, revoked, LifecycleStore(context), DeviceOwnerManager(context),
            StoreInfoFetcher(api, rules, installedApps, StoreInfoCache(context)),
        )
    }

    @After
    fun stop() {
        stub.stop()
        db.close()
        System.clearProperty(NetworkModule.BASE_URL_PROPERTY)
    }

    /** Checks in through a first pass, then signs up, so rules and commands have an account. */
    private suspend fun signedUp() {
        // The first pass must already report UPDATED before any account exists.
        assertEquals(RefreshOutcome.UPDATED, coordinator.refreshNow())
        // The onboarding result is not inspected here; the tests check its effects through tokens
        // and later passes.
        ApiCall.execute { api.onboard(OnboardBody(NAME, EMAIL, "+201001234567", PASSWORD, "d", "Africa/Cairo")) }
    }

    private suspend fun createRuleLocally(pkg: String) {
        // Boot number 0 and the current wall and elapsed clocks anchor any deadline; an Optional
        // term with no hours gives a plain block.
        val create = RuleCreates(json, EngineHooks.nowMs(), SystemClock.elapsedRealtime(), 0)
            .blockApp(pkg, BlockTerm.Optional, null, "Africa/Cairo")
        // Writes the rule row and queues its mutation in one call, stamped with the entity's own
        // createdAt.
        rules.createLocal(create.entity, create.mutationKind, create.payload, create.entity.createdAt)
    }

    @Test
    fun aPassChecksInDrainsLocalRulesAndMirrorsThePolicyByItsEtag() = runBlocking {
        signedUp()
        assertNotNull(tokens.currentToken())
        // Both the rule and the event stay local until the next pass.
        createRuleLocally("com.example.games")
        events.record("boot", EngineHooks.nowMs(), null)

        // One pass must send the queued create, flush the pending events and pull the policy.
        assertEquals(RefreshOutcome.UPDATED, coordinator.refreshNow())
        val mirrored = rules.listActive().single()
        assertEquals("com.example.games" to "synced", mirrored.target to mirrored.syncState)
        // A "client:" id means the create was never adopted; the server id plus an empty outbox
        // shows the round trip completed.
        assertTrue(!mirrored.id.startsWith("client:") && outbox.oldest(8).isEmpty())
        assertTrue(events.pending(8).isEmpty())
        // The pass keeps the policy etag so the next pass can ask for changes only.
        val etag = tokens.policyEtag
        assertNotNull(etag)

        // A 304 leaves the mirror as it is: a row lost locally comes back only with the whole policy.
        db.ruleDao().deleteByIds(listOf(mirrored.id))
        // The pass still reports UPDATED even though the mirror was left untouched.
        assertEquals(RefreshOutcome.UPDATED, coordinator.refreshNow())
        assertTrue(rules.listActive().isEmpty())
        // Without an etag the next pass fetches the whole policy, which brings the row back under
        // its same id and stores the same etag again.
        tokens.setPolicyEtag(null)
        coordinator.refreshNow()
        assertEquals(listOf(mirrored.id), rules.listActive().map { it.id })
        assertEquals(etag, tokens.policyEtag)
    }

    @Test
    fun anOfflinePassKeepsTheOutbox() = runBlocking {
        signedUp()
        // With the stub stopped, the next pass finds no server at all.
        stub.stop()
        createRuleLocally("com.example.video")

        // The pass reports OFFLINE and the rule's create row is still queued.
        assertEquals(RefreshOutcome.OFFLINE, coordinator.refreshNow())
        // No answer is no broken answer: it doesn't count toward parking the row.
        assertEquals(0, outbox.oldest(8).single().attempts)
    }

    /** A row that can't be sent is parked after 20 tries: its factor is settled by the policy, and the rule behind it drains. */
    @Test
    fun aRowThatCannotBeSentIsParkedAndTheQueueMovesOn() = runBlocking {
        signedUp()
        val factors = FactorTermsRepository(db)
        // A set_factor written without the times the request needs.
        factors.setLocal(FactorTermEntity("lock_adb", true, false, false), """{"enabled":true,"mandatory":false}""", EngineHooks.nowMs())
        // Queued after the factor row, so it sits behind it in the outbox.
        createRuleLocally("com.example.games")

        // One pass per send attempt, twenty in all, enough to reach the parking limit.
        repeat(20) { coordinator.refreshNow() }
        assertEquals("synced", rules.listActive().single().syncState)
        val factor = factors.byFactor("lock_adb")!!
        // The parked local enabled=true is replaced by the policy's value, and the row reads
        // synced.
        assertEquals(false to "synced", factor.enabled to factor.syncState)
    }
}
