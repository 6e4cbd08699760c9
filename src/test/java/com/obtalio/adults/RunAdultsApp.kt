/*
 * Launches the main activity once on a phone where the app is already device owner. It then prints
 * the Compose semantics tree for a person to read, and asserts nothing about it.
 */
package com.obtalio.adults

import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import com.obtalio.adults.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app here as its users start it (README, "Starting the app"): the server stand-in
 * runs and is named before the application starts, as on a phone ([RunningApp]), the host makes
 * the app this phone's device owner, and the launcher opens [MainActivity] under [AdultsApp].
 * What the screen holds is printed from the Compose semantics tree.
 *
 *     mvn -B test -Dtest=RunAdultsApp
 *
 * Its name keeps it out of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class RunAdultsApp : RunningApp() {

    @Test
    fun start() {
        // Ownership is set before launch, so anything the app checks at start already sees itself
        // as device owner.
        own()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            // The unmerged tree keeps child nodes apart, so each text and role is printed on its
            // own.
            println(compose.onRoot(useUnmergedTree = true).printToString())
        }
    }
}
