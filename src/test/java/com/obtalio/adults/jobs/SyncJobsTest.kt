/*
 * Checks the path from server to phone. Rules and commands queued on the server reach the app
 * through pull-to-refresh. An AppBlockerService built by Robolectric enforces what the app holds
 * through DevicePolicyManager, which runs under the SystemDpm shadow. The blocker acts on ticks
 * posted to the main looper, so ticksUntil advances that looper in 3-second steps until a
 * condition holds. Each test stops the blocker before it returns. Commands are queued for the
 * signed-up account's email and then checked through their acks.
 */
package com.obtalio.adults.jobs

import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import com.obtalio.adults.R
import com.obtalio.adults.SystemDpm
import com.obtalio.adults.engine.receiver.AdminReceiver
import com.obtalio.core.data.prefs.TeardownStore
import com.obtalio.core.engine.service.AppBlockerService
import com.obtalio.core.network.Instants
import com.obtalio.core.network.dto.AppRuleCreate
import com.obtalio.core.network.dto.CommandAck
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/** Jobs 33 and 34: the app keeps in step with the server stand-in, and enforces what it holds. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [SystemDpm::class])
class SyncJobsTest : SignedUpApp() {

    /**
     * Every DevicePolicyManager read in these tests names this admin component.
     */
    private val admin = ComponentName(app, AdminReceiver::class.java)

    /**
     * Job 33: a rule set on the server shows after a refresh; commands run and are acked. The
     * engine holds private DNS at the name the policy serves until the removal lets it go.
     */
    @Test
    fun serverChangesAndCommandsReachTheApp() {
        signUp()
        launch {
            tab(R.string.nav_rules).performClick()
            pullToRefresh()
            // The service is only created here. Its ticks run when the main looper is idled.
            val blocker = Robolectric.buildService(AppBlockerService::class.java).create()
            val dnsHost = runBlocking { api.policy(null, null).body()!!.dnsHost }
            // Waits for the engine to switch private DNS to a named host, then checks that the
            // host is the one the policy serves.
            ticksUntil { dpm.getGlobalPrivateDnsMode(admin) == DevicePolicyManager.PRIVATE_DNS_MODE_PROVIDER_HOSTNAME }
            assertEquals(dnsHost, dpm.getGlobalPrivateDnsHost(admin))
            stopBlocker(blocker)
            // The rule is created and takes effect at the same moment, formatted by Instants.
            // mandatory false keeps it deletable, which the delete step needs.
            val now = Instants.format(System.currentTimeMillis())
            runBlocking { api.createAppRule(AppRuleCreate("block", "com.example.news", mandatory = false, createdAtUnix = now, effectiveAtUnix = now)) }
            // queueCommand returns an id that commandAck looks up later. The message command
            // carries its text in a JSON payload.
            val resync = server.queueCommand(EMAIL, "resync")
            val message = server.queueCommand(EMAIL, "message", buildJsonObject { put("text", JsonPrimitive("Hello from support")) })
            // One refresh brings in the new rule and runs both queued commands.
            pullToRefresh()
            tap("News")
            await(R.string.common_delete)
            tap(R.string.common_delete)
            // Both commands are acked as done, with no detail.
            assertEquals(CommandAck("done", null), server.commandAck(resync))
            assertEquals(CommandAck("done", null), server.commandAck(message))
            // The message command must post exactly one notification with its text.
            val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            assertEquals(1, shown.count { shadowOf(it).contentText?.toString() == "Hello from support" })

            // remove_protection is queued last. Once it is acked, teardown is recorded, the app is
            // no longer device owner, and private DNS is back to opportunistic.
            val remove = server.queueCommand(EMAIL, "remove_protection")
            pullToRefresh()
            assertEquals(CommandAck("done", null), server.commandAck(remove))
            assertTrue(TeardownStore(app).done)
            assertFalse(dpm.isDeviceOwnerApp(app.packageName))
            assertEquals(DevicePolicyManager.PRIVATE_DNS_MODE_OPPORTUNISTIC, dpm.getGlobalPrivateDnsMode(admin))
        }
    }

    /** Job 34: the blocker's tick suspends a blocked app while its rule holds; a session ends when due. */
    @Test
    fun aBlockedAppIsSuspendedWhileItsRuleHoldsAndASessionEndsWhenDue() {
        signUp()
        launch {
            tab(R.string.nav_rules).performClick()
            pullToRefresh()
            // Blocks Chat with the sheet's defaults; no window or term is chosen.
            tap("Chat"); tap(R.string.rules_block); tap(R.string.block_title)
            val blocker = Robolectric.buildService(AppBlockerService::class.java).create()
            // Only Chat is suspended. Maps has no rule and stays usable.
            ticksUntil { dpm.isPackageSuspended(admin, "com.example.chat") }
            assertFalse(dpm.isPackageSuspended(admin, "com.example.maps"))
            tap("Chat"); tap(R.string.common_delete)
            // Deleting the rule lets a later tick lift the suspension.
            ticksUntil { !dpm.isPackageSuspended(admin, "com.example.chat") }

            tab(R.string.nav_home).performClick()
            // Starts a study session from the home tile. Its end control shows while the session
            // runs.
            tapTile(R.string.mode_study)
            tap(R.string.study_start_session)
            await(R.string.session_end)
            // Moves the system clock three hours ahead, so the session's end has passed when the
            // next tick runs.
            ShadowSystemClock.advanceBy(Duration.ofHours(3))
            ticksUntil { compose.onAllNodes(hasText(text(R.string.session_end))).fetchSemanticsNodes().isEmpty() }
            stopBlocker(blocker)
        }
    }

    /** Lets the blocker's ticks come due until [done]. */
    private fun ticksUntil(done: () -> Boolean) = compose.waitUntil(10_000) {
        // Each poll idles the main looper for 3 seconds of looper time and runs the tasks due in
        // that span, then checks done. waitUntil gives up after 10 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        done()
    }
}
