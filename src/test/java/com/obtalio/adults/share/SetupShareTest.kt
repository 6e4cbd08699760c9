/*
 * Tests setup sharing between two phones, each backed by an in-memory AdultsDatabase. The first
 * test writes rules, a custom mode and a factor into here and exports them through SetupShare. It
 * passes the text through SetupFiles encode and decode, plans the import against what there
 * already holds, and applies it. The second test feeds SetupFiles.decode broken or foreign text
 * and checks which SetupFileError comes back. SELF is the app's own package, passed to decode.
 */
package com.obtalio.adults.share

import android.app.Application
import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.obtalio.adults.data.AdultsDatabase
import com.obtalio.adults.data.FactorTermsRepository
import com.obtalio.adults.data.ModeTermsRepository
import com.obtalio.adults.data.StoreInfoCache
import com.obtalio.adults.sync.InstalledAppsScanner
import com.obtalio.adults.ui.model.InstalledAppsSource
import com.obtalio.adults.ui.model.RememberedAppNames
import com.obtalio.adults.ui.model.RulesFeed
import com.obtalio.adults.ui.modes.CustomModeWrites
import com.obtalio.adults.ui.rules.BlockHours
import com.obtalio.adults.ui.rules.BlockTerm
import com.obtalio.adults.ui.rules.FactorSet
import com.obtalio.adults.ui.rules.RuleCreate
import com.obtalio.adults.ui.rules.RuleCreates
import com.obtalio.core.data.repo.CustomModesRepository
import com.obtalio.core.data.repo.InstalledAppsRepository
import com.obtalio.core.data.repo.ModeSettingsRepository
import com.obtalio.core.data.repo.OutboxRepository
import com.obtalio.core.data.repo.RulesRepository
import com.obtalio.core.data.repo.UsageRepository
import com.obtalio.core.network.di.NetworkModule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Setup files: export from one phone's database, import into a fresh one, and what an import refuses. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SetupShareTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The app's JSON setup, used by both the writes and the share.
     */
    private val json = NetworkModule.provideJson()
    /**
     * Two separate in-memory databases, both closed after each test.
     */
    private val here = Room.inMemoryDatabaseBuilder(context, AdultsDatabase::class.java).build()
    private val there = Room.inMemoryDatabaseBuilder(context, AdultsDatabase::class.java).build()

    @After
    fun close() {
        here.close()
        there.close()
    }

    /**
     * Builds a SetupShare over one database. Every repository it gets, including those inside
     * RulesFeed, uses that same database, so export reads what the test wrote.
     */
    private fun share(db: AdultsDatabase) = SetupShare(
        RulesRepository(db),
        RulesFeed(
            RulesRepository(db), InstalledAppsSource(InstalledAppsRepository(db), InstalledAppsScanner(context), context),
            ModeSettingsRepository(db), UsageRepository(db), RememberedAppNames(context), StoreInfoCache(context), context,
        ),
        CustomModesRepository(db), ModeSettingsRepository(db), ModeTermsRepository(db), FactorTermsRepository(db), json, context,
    )

    @Test
    fun anExportedSetupImportsIntoAFreshPhoneOnce() = runBlocking {
        val rules = RulesRepository(here)
        // Builds rule rows and their payloads at the fixed time NOW.
        val creates = RuleCreates(json, NOW, 0L, 0)
        // Writes each rule row together with its mutation kind and payload.
        suspend fun write(c: RuleCreate) = rules.createLocal(c.entity, c.mutationKind, c.payload, NOW)
        write(creates.limit("com.example.games", 30, false, 0))
        // BlockHours of 1320 to 360 sets a window start that the import must keep.
        write(creates.blockApp("com.example.video", BlockTerm.Optional, BlockHours(1320, 360), ZONE))
        write(creates.blockSite("example.org", BlockTerm.Optional))
        // A custom mode named Reading with one app. Its row and create body are saved together.
        val mode = CustomModeWrites.build(json, "m1", null, "Reading", "book", 45, listOf("com.example.notes"), null, null, null, NOW, NOW, ZONE)
        CustomModesRepository(here).saveNew(mode.row, mode.createBody, NOW)
        val factor = FactorSet.of(json, "lock_adb", true, BlockTerm.Optional, NOW)
        FactorTermsRepository(here).setLocal(factor.entity, factor.payload, NOW)

        // The export goes through encode and decode first, so the import reads the encoded text.
        // decode must return Ok, or the cast throws.
        val read = SetupFiles.decode(SetupFiles.encode(share(here).export()), SELF) as SetupRead.Ok
        val importer = share(there)
        // The plan compares the file with there's current setup over every part. Imported items
        // get the Optional term.
        val result = importer.apply(SetupPlan.of(read.file, importer.current(), SetupPart.entries.toSet()), ImportTerm.Optional)

        // Two apps, one site, one mode and one factor.
        val parts = mapOf(SetupPart.APPS to 2, SetupPart.SITES to 1, SetupPart.MODES to 1, SetupPart.FACTORS to 1)
        assertEquals(parts, result.written)
        // Keyed by target, with kind, daily minutes and window start for each.
        val imported = RulesRepository(there).listActive().associate { it.target to listOf(it.kind, it.minutesPerDay, it.windowStartMin) }
        assertEquals(
            mapOf(
                "com.example.games" to listOf("limit_app", 30, null),
                "com.example.video" to listOf("block_app", null, 1320),
                "example.org" to listOf("block_site", null, null),
            ),
            imported,
        )
        assertEquals(listOf("Reading"), CustomModesRepository(there).all().map { it.name })
        assertEquals(listOf("lock_adb"), FactorTermsRepository(there).observeAll().first().filter { it.enabled }.map { it.factor })
        // oldest(8) asks for up to eight queued changes. Exactly five means one per written item:
        // 2 + 1 + 1 + 1.
        assertEquals(5, OutboxRepository(there).oldest(8).size)
        // What the phone already has is not planned again.
        assertTrue(SetupPlan.of(read.file, importer.current(), SetupPart.entries.toSet()).isEmpty())
    }

    @Test
    fun importRefusesWhatIsNotAReadableSetup() {
        fun error(text: String) = (SetupFiles.decode(text, SELF) as SetupRead.Failed).error
        // Text that does not parse as JSON.
        assertEquals(SetupFileError.NOT_JSON, error("not json {"))
        // Valid JSON, but with a different format field.
        assertEquals(SetupFileError.NOT_A_SETUP, error("""{"format":"other-app-backup","apps":[]}"""))
        // The right format at version 2 is refused as newer than this app reads.
        assertEquals(SetupFileError.NEWER_VERSION, error("""{"format":"obtalio-adults-setup","version":2}"""))
        // Its one app is this app itself, which a setup may not rule.
        assertEquals(
            SetupFileError.EMPTY,
            error("""{"format":"obtalio-adults-setup","version":1,"apps":[{"package":"$SELF","kind":"block"}]}"""),
        )
    }

    private companion object {
        const val SELF = "com.obtalio.adults"
        const val ZONE = "Africa/Cairo"
        /**
         * A fixed time in epoch milliseconds, used for every write.
         */
        const val NOW = 1_700_000_000_000L
    }
}
