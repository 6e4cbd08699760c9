package com.obtalio.adults

import android.app.AppOpsManager
import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.os.Process
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.obtalio.adults.engine.receiver.AdminReceiver
import com.obtalio.core.network.di.NetworkModule
import com.obtalio.stubs.AdultsServerStub
import java.net.URI
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The host's part for tests of the running app: the server stand-in runs (a fresh one for each
 * test, at the address the app was given), the application is [AdultsApp] as the manifest names
 * it, and the helpers find and drive the screen by its texts.
 */
@Config(application = AdultsApp::class)
abstract class RunningApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    protected val app: Application = ApplicationProvider.getApplicationContext()
    protected val dpm: DevicePolicyManager = app.getSystemService(DevicePolicyManager::class.java)!!
    protected val server: AdultsServerStub get() = current

    /** Makes the app this phone's device owner, as self-bind or a provisioning QR would. */
    protected fun own() = shadowOf(dpm).setDeviceOwner(ComponentName(app, AdminReceiver::class.java))

    protected fun grantUsageAccess() = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)

    protected fun text(id: Int, vararg args: Any): String = app.getString(id, *args)

    protected fun shows(id: Int) = compose.onNodeWithText(text(id)).assertExists()

    protected fun await(text: String, timeoutMs: Long = 10_000) = compose.waitUntil(timeoutMs) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    protected fun await(id: Int) = await(text(id))

    protected fun tab(id: Int) =
        compose.onNode(hasText(text(id)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    protected fun click(id: Int) = compose.onNodeWithText(text(id)).performScrollTo().performClick()

    protected fun type(label: Int, value: String) =
        compose.onNode(hasSetTextAction() and hasText(text(label))).performScrollTo().performTextReplacement(value)

    @After
    fun freshServer() {
        current.stop()
        current = AdultsServerStub().start(port)
    }

    companion object {
        private var current = AdultsServerStub()
        private var port = 0

        @BeforeClass
        @JvmStatic
        fun startServer() {
            current = AdultsServerStub().start()
            port = URI(current.baseUrl).port
            System.setProperty(NetworkModule.BASE_URL_PROPERTY, current.baseUrl)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            current.stop()
            System.clearProperty(NetworkModule.BASE_URL_PROPERTY)
        }
    }
}
