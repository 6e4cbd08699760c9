package com.obtalio.adults

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obtalio.adults.engine.receiver.AdminReceiver
import com.obtalio.adults.ui.MainActivity
import com.obtalio.core.network.di.NetworkModule
import com.obtalio.stubs.AdultsServerStub
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Starts the app here as its users start it (README, "Starting the app"): the server stand-in
 * runs, the host makes the app this phone's device owner, and the launcher opens [MainActivity]
 * under [AdultsApp]. What the screen holds is printed from the Compose semantics tree.
 *
 *     mvn -B test -Dtest=RunAdultsApp
 *
 * Its name keeps it out of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = AdultsApp::class)
class RunAdultsApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setDeviceOwner(ComponentName(app, AdminReceiver::class.java))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            println(compose.onRoot(useUnmergedTree = true).printToString())
        }
    }

    companion object {
        private val server = AdultsServerStub()

        /** The server is up and named before the application starts, as on a phone. */
        @BeforeClass
        @JvmStatic
        fun startServer() {
            server.start()
            System.setProperty(NetworkModule.BASE_URL_PROPERTY, server.baseUrl)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()
    }
}
