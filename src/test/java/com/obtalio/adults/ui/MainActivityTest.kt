/*
 * Launches MainActivity in Robolectric on top of RunningApp, whose helpers grant the device-owner
 * role, grant usage access, sign up through the screens and find texts, tabs and tiles. The first
 * test checks which screen the app starts on, depending on the role and on the onboarding flag in
 * FirstRunStore. The second test walks the activity through stop and resume and checks that only a
 * role gained while it was away starts a new MainActivity with a cleared task. The third test
 * signs up, switches through all five tabs and opens the study sheet from Home.
 */
package com.obtalio.adults.ui

import android.content.Intent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.obtalio.adults.R
import com.obtalio.adults.RunningApp
import com.obtalio.core.data.prefs.FirstRunStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app as its users start it: MainActivity under AdultsApp, the server stand-in running. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest : RunningApp() {

    /** Job 1: the start follows the device-owner role and the onboarding state. */
    @Test
    fun opensAtSelfBindWithoutTheRoleAtWelcomeAsOwnerAndAtHomeOnceOnboarded() {
        // Without own() the app is not device owner, so it starts at self-bind.
        ActivityScenario.launch(MainActivity::class.java).use { shows(R.string.selfbind_title) }
        own()
        ActivityScenario.launch(MainActivity::class.java).use { shows(R.string.onboarding_start) }
        // Once onboarding is marked done, the start moves from the welcome screen to the Home tab.
        FirstRunStore(app).setOnboardingDone(true)
        ActivityScenario.launch(MainActivity::class.java).use { tab(R.string.nav_home).assertIsSelected() }
    }

    /** Job 1: coming back after self-bind made the app the device owner starts it afresh. */
    @Test
    fun aRoleChangeWhileAwayRestartsAndNoneDoesNot() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            shows(R.string.selfbind_title)
            // A background round trip with no change in role must start nothing.
            scenario.moveToState(Lifecycle.State.CREATED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            assertNull(shadowOf(app).nextStartedActivity)

            scenario.moveToState(Lifecycle.State.CREATED)
            // The role is granted while the activity is stopped, so the change is seen on resume.
            own()
            scenario.moveToState(Lifecycle.State.RESUMED)
            val restart = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, restart.component?.className)
            // FLAG_ACTIVITY_CLEAR_TASK must be among the flags, so the restart replaces the old
            // task.
            assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        }
    }

    /** Job 10, after a sign-up against the stand-in. */
    @Test
    fun signedUpTheFiveTabsSwitchAndHomesStudyTileOpensTheStudySheet() {
        own()
        grantUsageAccess()
        ActivityScenario.launch(MainActivity::class.java).use {
            signUpThroughScreens()
            // The loop ends on Home, so the tile is tapped from the Home tab.
            for (id in listOf(R.string.nav_modes, R.string.nav_rules, R.string.nav_reports, R.string.nav_account, R.string.nav_home)) {
                tab(id).performClick()
                tab(id).assertIsSelected()
            }
            // The tiles unlock once the sync pass has mirrored the trial the server granted.
            tapTile(R.string.mode_study)
            // The study tile switches to the Modes tab before its sheet appears.
            tab(R.string.nav_modes).assertIsSelected()
            await(R.string.study_sheet_title)
        }
    }
}
