package com.obtalio.adults.selfbind

import android.app.admin.DevicePolicyManager
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.obtalio.adults.R
import com.obtalio.stubs.AdbDaemonStub
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SelfBindEntryTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val daemon = AdbDaemonStub(context, listOf("a@x.com" to "com.google"), mapOf(10 to "Work"))

    @After
    fun stopDaemon() {
        daemon.close()
        System.clearProperty("obtalio.adb.port")
    }

    private fun click(id: Int) = compose.onNodeWithText(context.getString(id)).performScrollTo().performClick()

    private fun await(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun await(id: Int) = await(context.getString(id))

    private fun pairWith(code: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(code)
        click(R.string.selfbind_next)
    }

    @Test
    fun wrongCodeFailsPairingThenTheRightOneBindsOnceAccountsAndUsersAreGone() {
        System.setProperty("obtalio.adb.port", daemon.port.toString())
        var bound = false
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { SelfBindEntry.Screen { bound = true } }
        click(R.string.selfbind_next)
        click(R.string.selfbind_next)

        pairWith(if (daemon.pairingCode == "000000") "111111" else "000000")
        await(R.string.selfbind_err_pair)
        click(R.string.selfbind_retry)
        pairWith(daemon.pairingCode)

        await("a@x.com (com.google)")
        daemon.removeAccounts()
        click(R.string.selfbind_next)
        await("Work")
        click(R.string.selfbind_users_remove)
        await(R.string.selfbind_bound_title)
        val dpm = context.getSystemService(DevicePolicyManager::class.java)!!
        assertTrue(dpm.isDeviceOwnerApp(context.packageName))
        assertFalse(bound)
        click(R.string.selfbind_done)
        assertTrue(bound)
    }
}
