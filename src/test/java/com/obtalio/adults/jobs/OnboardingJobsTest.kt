/*
 * Robolectric tests drive MainActivity through Compose text lookups, covering device-owner binding
 * through a local ADB daemon, the device-admin broadcasts, the language switch, giving the owner
 * role up, and sign-up, sign-in, password reset and usage access during onboarding. Each test sets
 * its preconditions first: an account made under another phone's token, device ownership, and
 * store flags. It then launches a fresh activity scenario, so what it checks is what the app reads
 * on start. The private helpers chain the taps: tap for screens that don't scroll, press for
 * buttons whose text a heading may repeat, and toSignIn and signIn for the have-account path. Some
 * tests relaunch after a step to check which screen the app restarts on.
 */
package com.obtalio.adults.jobs

import android.app.AppOpsManager
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import android.os.PersistableBundle
import android.os.Process
import android.os.UserManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.obtalio.adults.R
import com.obtalio.adults.RunningApp
import com.obtalio.adults.SystemDpm
import com.obtalio.adults.engine.receiver.AdminReceiver
import com.obtalio.adults.ui.MainActivity
import com.obtalio.core.data.TokenStore
import com.obtalio.core.data.locale.AppLocales
import com.obtalio.core.data.prefs.FirstRunStore
import com.obtalio.core.data.prefs.ProtectionStore
import com.obtalio.core.design.R as DesignR
import com.obtalio.core.engine.service.AppBlockerService
import com.obtalio.core.network.dto.OnboardBody
import com.obtalio.stubs.AdbDaemonStub
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 2-9: becoming device owner, the admin events, and onboarding from Welcome to home. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [SystemDpm::class])
class OnboardingJobsTest : RunningApp() {

    /** Runs what the main thread has queued (a coroutine's continuation that changes no screen state). */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A tap on a screen that doesn't scroll. */
    private fun tap(id: Int) = compose.onNodeWithText(text(id)).performClick()

    /** Signs [email] up from another phone with the password "first-pass"; returns that phone's token. */
    private fun accountElsewhere(email: String): String {
        // The check-in name is "other-" plus the e-mail, so it is not this phone's; the account is
        // then registered under that token, with "first-pass" as its password.
        val token = checkIn("other-$email")
        runBlocking { api(token).onboard(OnboardBody("Omar", email, "+201001234568", "first-pass", "other")) }
        return token
    }

    /** A tap on the button [id] names, where a heading may say the same. */
    private fun press(id: Int) = compose.onNode(hasText(text(id)) and hasClickAction()).performScrollTo().performClick()

    /** Welcome -> Auth in have-account mode. */
    private fun toSignIn() {
        tap(R.string.onboarding_start)
        click(R.string.auth_have_account)
    }

    /**
     * Fills e-mail and password and uses press, not tap or click, for login, since the login text
     * may also stand in a heading and the button may need scrolling into view.
     */
    private fun signIn(email: String, password: String) {
        type(R.string.auth_email, email)
        type(R.string.auth_password, password)
        press(R.string.auth_login)
    }

    /** Job 2 from the app's start: a wrong pairing code fails; the right one binds once accounts and users are gone. */
    @Test
    fun selfBindFromNotManagedBindsAndRestartsAtWelcome() {
        // The daemon starts with one account and one secondary user, id 10 named "Work"; the flow
        // lists both and needs them gone before it binds.
        val daemon = AdbDaemonStub(app, listOf("a@x.com" to "com.google"), mapOf(10 to "Work"))
        // The daemon's port is passed in the obtalio.adb.port property, and the finally block
        // clears it again so it doesn't carry over to later tests.
        System.setProperty("obtalio.adb.port", daemon.port.toString())
        try {
            val restart = ActivityScenario.launch(MainActivity::class.java).use {
                click(R.string.selfbind_next)
                click(R.string.selfbind_next)
                fun pairWith(code: String) {
                    compose.onNode(hasSetTextAction()).performTextReplacement(code)
                    click(R.string.selfbind_next)
                }
                // The code is picked to differ from the daemon's: "111111" when the daemon holds
                // "000000", and "000000" otherwise. This makes the first attempt fail.
                pairWith(if (daemon.pairingCode == "000000") "111111" else "000000")
                await(R.string.selfbind_err_pair)
                click(R.string.selfbind_retry)
                pairWith(daemon.pairingCode)
                // The account appears as "name (type)"; removing it on the daemon's side before
                // Next lets the flow go on to the users step.
                await("a@x.com (com.google)")
                daemon.removeAccounts()
                click(R.string.selfbind_next)
                await("Work")
                click(R.string.selfbind_users_remove)
                await(R.string.selfbind_bound_title)
                // The DevicePolicyManager itself confirms the role, not just the screen.
                assertTrue(dpm.isDeviceOwnerApp(app.packageName))
                // The system's admin-enabled broadcast has reached AdminReceiver, which records the channel.
                compose.waitUntil(5_000) { FirstRunStore(app).channel == "cable" }
                click(R.string.selfbind_done)
                // Done starts a new MainActivity; nextStartedActivity takes that intent, and the
                // use block returns it as restart.
                shadowOf(app).nextStartedActivity
            }
            // Relaunching with the restart intent shows Welcome, the first screen once the phone
            // is owned.
            ActivityScenario.launch<MainActivity>(restart).use { shows(R.string.onboarding_start) }
        } finally {
            daemon.close()
            System.clearProperty("obtalio.adb.port")
        }
    }

    /** Job 3: the system's device-admin broadcasts reach the receiver the manifest names. */
    @Test
    fun adminEventsRecordTheChannelApplyTheBaselineAndWarnBeforeDisabling() {
        // The flags are set before any broadcast, so the receiver handles a phone that is bound
        // and was once enforced.
        own()
        ProtectionStore(app).setAccountBound(true)
        ProtectionStore(app).everEnforced = true
        val admin = ComponentName(app, AdminReceiver::class.java)
        // The component is set explicitly, so only AdminReceiver receives the broadcast.
        app.sendBroadcast(Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin))
        // idle() runs the queued receiver on the main looper before the assertions read the
        // stores.
        idle()
        assertEquals("cable", FirstRunStore(app).channel)
        // The enabled event starts AppBlockerService, seen here as the next started service.
        assertEquals(AppBlockerService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        // The VPN restriction arrives later than the broadcast, so it is polled for up to 5 s.
        compose.waitUntil(5_000) { app.getSystemService(UserManager::class.java)!!.hasUserRestriction(UserManager.DISALLOW_CONFIG_VPN) }

        var warning: CharSequence? = null
        val result = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // getResultExtras(false) gives null when no extras were set; warning then stays
                // null, and toString() yields "null", which fails the check below.
                warning = getResultExtras(false)?.getCharSequence(DeviceAdminReceiver.EXTRA_DISABLE_WARNING)
            }
        }
        // An ordered broadcast lets AdminReceiver's result extras reach the final receiver. The
        // nulls and 0 are the permission, scheduler, initial code, data and extras.
        app.sendOrderedBroadcast(
            Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED).setComponent(admin),
            null, result, null, 0, null, null,
        )
        idle()
        assertEquals(text(com.obtalio.core.engine.R.string.admin_disable_warning), warning.toString())

        // These admin extras are the ones provisioning hands over: a language and a channel.
        val extras = PersistableBundle().apply {
            putString("com.obtalio.adults.language", "ar")
            putString("com.obtalio.adults.channel", "qr_store")
        }
        app.sendBroadcast(
            Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE).setComponent(admin)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras),
        )
        idle()
        // The channel from provisioning replaces the "cable" recorded at the earlier enabled
        // event.
        assertEquals("qr_store", FirstRunStore(app).channel)
        AppLocales.wrap(app)
        assertEquals("ar", AppLocales.active)
        // Uninstall blocking follows later, so it is polled for.
        compose.waitUntil(5_000) { dpm.isUninstallBlocked(admin, app.packageName) }
    }

    /** Job 4: Welcome's switch speaks Arabic from then on (Welcome, Auth, Home); Settings' row names it and opens the system page. */
    @Test
    fun languageSwitchOnWelcomeAndTheSettingsRow() {
        own()
        // A context configured for "ar" resolves the values-ar strings whatever locale the app is
        // showing.
        val arabic = app.createConfigurationContext(Configuration(app.resources.configuration).apply { setLocale(Locale("ar")) })
        // A text of values-ar, which is not the English one.
        fun ar(id: Int) = arabic.getString(id).also { assertNotEquals(text(id), it) }
        ActivityScenario.launch(MainActivity::class.java).use {
            // The switch is found by its English label; after the switch the same label is checked
            // as selected.
            compose.onNodeWithText(text(R.string.language_ar)).performClick()
            await(ar(R.string.onboarding_welcome))
            assertEquals("ar", AppLocales.active)
            compose.onNodeWithText(text(R.string.language_ar)).assertIsSelected()
            compose.onNodeWithText(ar(R.string.onboarding_start)).performClick()
            await(ar(R.string.auth_signup_title))
        }
        // Marking onboarding done makes the next launch open Home, which checks that the Arabic
        // choice lasts past a restart.
        FirstRunStore(app).setOnboardingDone(true)
        ActivityScenario.launch(MainActivity::class.java).use {
            await(ar(R.string.mode_study))
            compose.onNodeWithText(ar(R.string.nav_account)).performClick()
            compose.onNodeWithText(ar(R.string.settings_title)).performScrollTo().performClick()
            // The Settings row names the chosen language.
            await(R.string.language_ar)
            compose.onNodeWithText(ar(R.string.settings_language)).performScrollTo().performClick()
            // The row opens the system's per-app language page, addressed by a package: URI.
            val page = shadowOf(app).nextStartedActivity
            assertEquals(Settings.ACTION_APP_LOCALE_SETTINGS, page.action)
            assertEquals("package:${app.packageName}", page.dataString)
        }
    }

    /** Job 5: before an account is bound, Welcome gives the role up after a confirmation. */
    @Test
    fun deactivateOnWelcomeGivesUpDeviceOwnerAndRestarts() {
        own()
        ActivityScenario.launch(MainActivity::class.java).use {
            tap(R.string.deactivate_app)
            tap(R.string.deactivate_confirm)
            // Each poll idles the main looper so the deactivation's continuation can run, and it
            // waits up to 10 s for an activity to start.
            compose.waitUntil(10_000) { idle().let { shadowOf(app).peekNextStartedActivity() != null } }
            assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        }
        // After the restart the phone is no longer owned, so the next launch starts at self-bind.
        assertFalse(dpm.isDeviceOwnerApp(app.packageName))
        ActivityScenario.launch(MainActivity::class.java).use { shows(R.string.selfbind_title) }
    }

    /** Job 6: a taken e-mail is refused under its field; a free one signs up and claims the referral code. */
    @Test
    fun signUpWithAReferralCodeAfterATakenEmail() {
        // The referrer's account and code come from another phone's token, so this phone holds
        // neither.
        val referrer = accountElsewhere("omar@example.com")
        val code = runBlocking { api(referrer).referral() }.body()!!.code
        own()
        ActivityScenario.launch(MainActivity::class.java).use {
            tap(R.string.onboarding_start)
            type(R.string.auth_name, "Amal")
            type(R.string.auth_email, "omar@example.com")
            type(R.string.auth_phone, "+201001234567")
            // The code is typed in lower case, so claiming it must not depend on its case.
            type(DesignR.string.referral_enter_optional, code.lowercase())
            type(R.string.auth_password, "secret-pass")
            click(R.string.auth_signup)
            // The first e-mail belongs to the referrer, so sign-up is refused under the e-mail
            // field.
            await(R.string.auth_email_taken)
            type(R.string.auth_email, "amal@example.com")
            click(R.string.auth_signup)
            await(R.string.perm_title)
        }
        assertTrue(ProtectionStore(app).accountBound)
        // The count is exactly 1: the refused first attempt claimed nothing, and the second
        // claimed once.
        assertEquals(1, runBlocking { api(referrer).referral() }.body()!!.referredCount)
    }

    /** Job 7: a wrong password shows auth_invalid; the right one binds this phone to the account. */
    @Test
    fun signInAfterAWrongPassword() {
        accountElsewhere("omar@example.com")
        own()
        ActivityScenario.launch(MainActivity::class.java).use {
            toSignIn()
            signIn("omar@example.com", "wrong-pass")
            await(R.string.auth_invalid)
            signIn("omar@example.com", "first-pass")
            await(R.string.perm_title)
        }
        assertTrue(ProtectionStore(app).accountBound)
        // This phone's own token now resolves to the account it signed in to.
        assertEquals("omar@example.com", runBlocking { myApi().me() }.body()!!.user.email)
    }

    /**
     * Job 8: the e-mailed code resets the password (a wrong one is refused) on a phone that holds no
     * device token yet, as after a check-in that found no network; then the new one signs in.
     */
    @Test
    fun resetAForgottenPasswordThenSignIn() {
        accountElsewhere("omar@example.com")
        own()
        ActivityScenario.launch(MainActivity::class.java).use {
            // The test waits for the check-in token, then clears it to copy a phone whose check-in
            // found no network.
            compose.waitUntil(10_000) { TokenStore(app).currentToken() != null }
            TokenStore(app).clearSession()
            toSignIn()
            type(R.string.auth_email, "omar@example.com")
            click(DesignR.string.forgot_link)
            click(DesignR.string.forgot_send)
            await(DesignR.string.forgot_sent)
            // The server records the code it sent; it must exist for this address.
            val sent = server.resetCode("omar@example.com")!!
            // The wrong code is chosen to differ from the sent one: "100001" if "100000" was sent,
            // otherwise "100000".
            type(DesignR.string.forgot_code, if (sent == "100000") "100001" else "100000")
            type(DesignR.string.forgot_new_password, "second-pass")
            type(DesignR.string.forgot_confirm, "second-pass")
            click(DesignR.string.forgot_save)
            await(DesignR.string.forgot_invalid_code)
            type(DesignR.string.forgot_code, sent)
            click(DesignR.string.forgot_save)
            await(DesignR.string.forgot_done)
            // Resetting the password gives the phone no token; only the sign-in that follows does.
            assertNull(TokenStore(app).currentToken())
            // The e-mail typed before the reset is still there, so only the new password is
            // entered.
            type(R.string.auth_password, "second-pass")
            press(R.string.auth_login)
            await(R.string.perm_title)
        }
    }

    /** Job 9: Continue waits for usage access, granted in system settings; then onboarding ends at home. */
    @Test
    fun grantUsageAccessAndFinishOnboardingAtHome() {
        accountElsewhere("omar@example.com")
        own()
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        // MODE_DEFAULT leaves usage access not granted, which keeps Continue disabled.
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_DEFAULT)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            toSignIn()
            signIn("omar@example.com", "first-pass")
            await(R.string.perm_title)
            compose.onNodeWithText(text(R.string.common_continue)).assertIsNotEnabled()
            // The first Grant button is the one for usage access; it opens the system's
            // usage-access page.
            compose.onAllNodesWithText(text(R.string.perm_grant))[0].performClick()
            assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).nextStartedActivity.action)
            // Moving to CREATED stands for leaving for system settings; access is granted while
            // away, and RESUMED lets the screen check again.
            scenario.moveToState(Lifecycle.State.CREATED)
            grantUsageAccess()
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.onNodeWithText(text(R.string.common_continue)).assertIsEnabled().performClick()
            tab(R.string.nav_home).assertIsSelected()
        }
        assertTrue(FirstRunStore(app).onboardingDone)
    }
}
