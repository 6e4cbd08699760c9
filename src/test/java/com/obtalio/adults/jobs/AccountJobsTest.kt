/*
 * Drives the Account tab under Robolectric against the server stub, with one test per job. Each
 * test signs up through the real screens on an owned, online phone with usage access, then checks
 * results both on screen and through the stub's API. Intents the app starts are read back from the
 * application shadow rather than opened. Pickers the app opens for a result are answered by
 * handing a result to the activity shadow. The tests run at a fixed 411×891 dp screen.
 */
package com.obtalio.adults.jobs

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.obtalio.adults.R
import com.obtalio.adults.RunningApp
import com.obtalio.adults.data.AdultsDatabase
import com.obtalio.adults.share.SetupApp
import com.obtalio.adults.share.SetupFile
import com.obtalio.adults.share.SetupFiles
import com.obtalio.adults.share.SetupRead
import com.obtalio.adults.ui.MainActivity
import com.obtalio.core.data.repo.OutboxRepository
import com.obtalio.core.data.repo.RulesRepository
import com.obtalio.core.data.theme.AppThemeMode
import com.obtalio.core.network.Instants
import com.obtalio.core.network.dto.AppRuleCreate
import com.obtalio.core.network.dto.LoginBody
import com.obtalio.core.network.dto.OnboardBody
import com.obtalio.core.network.dto.SiteRuleCreate
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import com.obtalio.core.design.R as DesignR

/** Jobs 25-32: the Account tab of a signed-up phone, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AccountJobsTest : RunningApp() {

    /** Job 25. */
    @Test
    fun theAccountShowsTheMemberAndTheTrialAndSupportOpensWhatsApp() = signedUp {
        // Name and email are the values typed at sign-up. Seeing them shows the account reached
        // the Account tab.
        await(NAME)
        await(EMAIL)
        await(R.string.account_trial_chip)
        await(R.string.settings_support)
        // Uses the OnClick action after scrolling, so the row is tapped even if the tab bar covers
        // it.
        compose.onNodeWithText(text(R.string.settings_support)).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        // The support row starts an outside activity. Only its intent is checked.
        val chat = lastStarted()
        assertEquals(Intent.ACTION_VIEW, chat.action)
        // The link carries the stub's support number, and its prefilled text ends with the
        // member's email.
        assertTrue(chat.dataString!!.startsWith("https://wa.me/${server.supportWhatsapp}?text="))
        assertTrue(chat.data!!.getQueryParameter("text")!!.endsWith(EMAIL))
    }

    /** Job 26. */
    @Test
    fun theProfileWantsANameAndSavesNamePhoneAndPhotoToTheServer() = signedUp { scenario ->
        click(R.string.profile_title)
        // The member-since line shows the profile has loaded before its fields are edited.
        await(R.string.profile_since)
        // A name of only a space must leave Save disabled, because a blank name counts as none.
        type(R.string.auth_name, " ")
        compose.onNodeWithText(text(R.string.common_save)).assertIsNotEnabled()
        type(R.string.auth_name, "Amal Saleh")
        type(R.string.auth_phone, "+201009998887")
        // The avatar shows the initial; tapping it opens the photo picker.
        compose.onNodeWithText("A").performClick()
        // A real 40×40 PNG is written to the cache, so the picked file decodes as an image.
        val photo = File(app.cacheDir, "me.png").apply {
            val bitmap = android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888)
            outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        }
        // The picker is answered with the PNG's file URI, as if the user had chosen it.
        answerPicker(scenario, Uri.fromFile(photo))
        click(R.string.common_save)
        await(R.string.profile_saved)
        // The patch waits in the outbox for the next sync pass; pulling Home runs one now.
        compose.onNodeWithContentDescription(text(DesignR.string.obtalio_back)).performClick()
        pullHome()
        // Polls the stub until the new name arrives, since the pass that sends the outbox runs in
        // the background.
        compose.waitUntil(10_000) { runBlocking { myApi().me().body()!!.user.name } == "Amal Saleh" }
        // Once the name has arrived, the phone from the same patch must be there too.
        assertEquals("+201009998887", runBlocking { myApi().me().body()!!.user.phone })
        // The Account tab draws the photo the server stored in place of the initial.
        tab(R.string.nav_account).performClick()
        await("Amal Saleh")
        // gone matches whole text, so this waits for the lone initial to leave as the photo takes
        // its place.
        gone("A")
    }

    /** Job 27. */
    @Test
    fun settingsChangeThePasswordOnlyFromTheRightOneAndOpenNotificationsAndTheTheme() = signedUp {
        click(R.string.settings_title)
        // The version line shows the settings page has loaded.
        await("1.0.47")
        // Each attempt opens the password dialog again, fills both fields, saves, and waits for
        // the message that outcome shows.
        fun change(current: String, next: String, said: Int) {
            click(R.string.settings_password)
            type(R.string.settings_password_current, current)
            type(R.string.settings_password_new, next)
            click(R.string.common_save)
            await(said)
        }
        // The wrong current password is refused first.
        change("not-my-password", NEW_PASSWORD, R.string.settings_password_wrong)
        // A too-short new password is refused next. Both must fail, so PASSWORD is still current
        // for the last change.
        change(PASSWORD, "short", R.string.settings_password_short)
        change(PASSWORD, NEW_PASSWORD, R.string.settings_password_saved)
        // A successful login with the new password shows the change reached the server.
        assertTrue(runBlocking { myApi().login(LoginBody(EMAIL, NEW_PASSWORD)) }.isSuccessful)

        click(R.string.settings_notifications)
        val page = lastStarted()
        // The notifications row opens the system page for this app's notifications, named by
        // package.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, page.action)
        assertEquals(app.packageName, page.getStringExtra(Settings.EXTRA_APP_PACKAGE))

        click(DesignR.string.theme_dark)
        // Picking Dark is stored where AppThemeMode resolves it as "dark".
        assertEquals("dark", AppThemeMode.resolved(app))
    }

    /** Job 28. */
    @Test
    fun devicesListThisPhoneAndTheAccountsOtherOne() = signedUp {
        // A second device checks in as "tablet" and logs into the same account, so the account
        // lists two devices.
        runBlocking { api(checkIn("tablet")).login(LoginBody(EMAIL, PASSWORD)) }
        click(R.string.devices_title)
        // This phone's row joins the device type, a middle dot and the this-one mark.
        await(text(R.string.devices_phone) + " · " + text(R.string.devices_this_one))
        // Substring matching counts every row holding the phone text, so both devices must show
        // it.
        assertEquals(2, compose.onAllNodes(hasText(text(R.string.devices_phone), substring = true)).fetchSemanticsNodes().size)
    }

    /** Job 29. */
    @Test
    fun renewQuotesThePlansPaysThroughCheckoutAndRedeemsACodeOnce() = signedUp {
        // The button reads either renew or subscribe depending on the account's state, so either
        // text is accepted.
        compose.onNode(hasText(text(R.string.renew_cta)) or hasText(text(R.string.subscribe_cta))).performScrollTo().performClick()
        // The plan prices appear formatted, the larger with a thousands separator.
        await("1,200")
        await("150")
        click(R.string.renew_pay_now)
        await(R.string.renew_checking)
        // Pay now starts a view intent for a checkout page on the payment host.
        val page = lastStarted().data!!
        assertEquals("checkout.kashier.io", page.host)
        // The link's payment query value names the payment in the stub. Marking it paid there lets
        // the screen, still checking, show the paid message.
        server.markPaid(page.getQueryParameter("payment")!!)
        await(R.string.renew_paid)

        // One code is issued. Entering it twice must give done the first time and used the second.
        val code = server.issueRedeemCode(30)
        for (said in listOf(R.string.redeem_done, R.string.redeem_used)) {
            type(R.string.redeem_field, code)
            click(R.string.redeem_action)
            await(said)
        }
    }

    /** Job 30. */
    @Test
    fun referralShowsTheCodeCopiesAndSharesItAndTakesOnlyAnotherAccountsCode() = signedUp {
        val friend = checkIn("friend")
        // A second account is onboarded on another device, so it has a referral code of its own.
        runBlocking { api(friend).onboard(OnboardBody("Huda", "huda@example.com", "+201005556667", PASSWORD, "friend")) }
        val friendsCode = runBlocking { api(friend).referral().body()!!.code }
        val mine = runBlocking { myApi().referral().body()!!.code }
        click(DesignR.string.referral_title)
        await(mine)
        click(DesignR.string.referral_copy)
        // Copy puts exactly the code, as the first clip item, on the clipboard.
        assertEquals(mine, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        click(DesignR.string.referral_share)
        // Share starts a chooser. The share intent travels as its EXTRA_INTENT, and its text holds
        // the code.
        val shared = lastStarted().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains(mine))

        // The member's own code must be refused, and the friend's code then accepted.
        for ((code, said) in listOf(mine to DesignR.string.referral_err_own, friendsCode to DesignR.string.referral_entered)) {
            type(DesignR.string.referral_enter_label, code)
            click(DesignR.string.referral_enter_action)
            await(said)
        }
        // The friend's referred count is 1, so the refused own-code claim added nothing.
        assertEquals(1, runBlocking { api(friend).referral().body()!!.referredCount })
    }

    /** Job 31. */
    @Test
    fun exportSharesAndSavesAFileHoldingTheRules() = signedUp { scenario ->
        runBlocking {
            // Both rules are created on the server with creation and effect set to now. The pull
            // that follows brings them to the phone.
            val now = Instants.format(System.currentTimeMillis())
            myApi().createAppRule(AppRuleCreate("limit", "com.example.games", 30, false, createdAtUnix = now, effectiveAtUnix = now))
            myApi().createSiteRule(SiteRuleCreate("example.org", false, createdAtUnix = now, effectiveAtUnix = now))
        }
        pullHome()
        tab(R.string.nav_account).performClick()
        click(R.string.setup_export_title)
        // Each part's heading carries its count in parentheses: one app rule and one site rule.
        await(text(R.string.setup_part_apps) + " (1)")
        await(text(R.string.setup_part_sites) + " (1)")
        click(R.string.setup_export_share)
        // The chooser wraps the send intent, whose stream is the exported file's content URI.
        val shared = lastStarted().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val saved = File(app.cacheDir, "saved.json")
        click(R.string.setup_export_save)
        // The save picker is answered with a cache file as the document to write.
        answerPicker(scenario, Uri.fromFile(saved))
        await(R.string.setup_export_saved)
        // Decoding with this package name must succeed and give back exactly the one app and the
        // one site.
        val setup = (SetupFiles.decode(saved.readText(), app.packageName) as SetupRead.Ok).file
        assertEquals(listOf("com.example.games"), setup.apps.map { it.packageName })
        assertEquals(listOf("example.org"), setup.sites)
        // The shared file and the saved one must hold the same text.
        assertEquals(saved.readText(), app.contentResolver.openInputStream(shared)!!.use { it.readBytes().decodeToString() })
    }

    /** Job 32. */
    @Test
    fun importRefusesAFileThatIsNoSetupAndWritesTheRulesOfOneThatIs() = signedUp { scenario ->
        click(R.string.setup_import_title)
        click(R.string.setup_import_pick)
        // A plain text file is picked first and must be refused as not being a setup.
        answerPicker(scenario, Uri.fromFile(File(app.cacheDir, "notes.txt").apply { writeText("milk, bread") }))
        await(R.string.setup_error_not_setup)
        // Two apps and one site, so the import should write three rules.
        val setup = SetupFile(
            apps = listOf(SetupApp("com.example.games", "limit", minutesPerDay = 30), SetupApp("com.example.video", "block")),
            sites = listOf("example.org"),
        )
        click(R.string.setup_import_pick)
        answerPicker(scenario, Uri.fromFile(File(app.cacheDir, "setup.json").apply { writeText(SetupFiles.encode(setup)) }))
        // The preview counts two apps before anything is written.
        await(text(R.string.setup_part_apps) + " (2)")
        click(R.string.setup_import_button)
        // The done message formats the rule count, three here: two apps and one site.
        await(text(R.string.setup_import_done, "3"))
        // The app's database is opened directly to check the import's writes. It is closed in
        // finally so a failed assertion does not leave it open.
        val db = AdultsDatabase.open(app)
        try {
            runBlocking {
                // Every imported rule is active locally, keyed by package or host.
                assertEquals(setOf("com.example.games", "com.example.video", "example.org"), RulesRepository(db).listActive().map { it.target }.toSet())
                // Each rule also waits in the outbox as a create entry for the server. Kinds are
                // sorted because outbox order is not what is tested.
                assertEquals(listOf("create_app_rule", "create_app_rule", "create_site_rule"), OutboxRepository(db).oldest(10).map { it.kind }.sorted())
            }
        } finally {
            db.close()
        }
    }

    /**
     * Runs [job] on the Account tab of a phone this app owns, signed up through the app (so the
     * sync pass after sign-up has mirrored the account).
     */
    private fun signedUp(job: (ActivityScenario<MainActivity>) -> Unit) {
        // Owned, with usage access, before launch, so sign-up goes straight on to the tabs.
        own()
        grantUsageAccess()
        // The phone is online: its network has internet.
        val net = app.getSystemService(ConnectivityManager::class.java)!!
        // The active network gets the internet capability, which is what makes the app treat the
        // phone as online.
        shadowOf(net).setNetworkCapabilities(net.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        // The scenario is passed to the job so it can answer pickers. It is closed after the job
        // ends.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            signUpThroughScreens()
            tab(R.string.nav_account).performClick()
            job(scenario)
        }
    }

    /** The last activity the app started, once it has started one. */
    private fun lastStarted(): Intent {
        // Each poll idles the main looper, so starts the app has posted get recorded.
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).peekNextStartedActivity() != null
        }
        // Drains every started intent and keeps the last, so an earlier start can never answer a
        // later check.
        return generateSequence { shadowOf(app).nextStartedActivity }.last()
    }

    /** Answers the picker the screen opened for a result with [uri]. */
    private fun answerPicker(scenario: ActivityScenario<MainActivity>, uri: Uri) = scenario.onActivity {
        // Takes the pending start-for-result and returns RESULT_OK with the uri as data, as a
        // document picker would.
        val asked = shadowOf(it).nextStartedActivityForResult
        shadowOf(it).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private companion object {
        /**
         * A valid new password, distinct from PASSWORD, so the login after the change proves it.
         */
        const val NEW_PASSWORD = "another-secret"
    }
}
