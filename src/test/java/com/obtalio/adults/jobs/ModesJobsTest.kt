/*
 * Drives Home, the mode screens and the lock screen of the signed-up app under Robolectric,
 * checking each change on screen and in the server stub. Before each test the app is owned, has
 * usage access, and sees three launchable apps. The server's side is read as a second phone that
 * logs into the same account after a pull has synced. Steps that save and leave a screen hold the
 * Compose clock, so storage work gets real time. Steps that need the engine run inside ticking,
 * which creates the blocker service and always stops it through stopBlocker.
 */
package com.obtalio.adults.jobs

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.obtalio.adults.R
import com.obtalio.adults.RunningApp
import com.obtalio.adults.ui.MainActivity
import com.obtalio.adults.ui.lock.LockScreenActivity
import com.obtalio.core.engine.service.AppBlockerService
import com.obtalio.core.network.Instants
import com.obtalio.core.network.dto.AppRuleCreate
import com.obtalio.core.network.dto.LoginBody
import com.obtalio.core.network.dto.SiteRuleCreate
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import com.obtalio.core.design.R as DesignR

/** Jobs 11-18: Home, the modes and the lock screen, in the app signed up against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ModesJobsTest : RunningApp() {
    /**
     * These screens and the engine's lock-screen flow depend on main-looper timers, so await and
     * gone advance the looper while they poll.
     */
    override val waitsRunTimers = true

    @Before
    fun phone() {
        // Done before each test's launch, so the app starts owned and already sees Chat, Maps and
        // Notes.
        own()
        grantUsageAccess()
        APPS.forEach { (pkg, label) -> install(pkg, label) }
    }

    /** Job 11. */
    @Test
    fun homeShowsStateTilesStatsAndRulesAndAPullBringsTheServersNewRules() = launched {
        // The chip follows the trial once the mirrored state has reached the snapshot.
        await(R.string.account_trial_chip)
        // shows asserts without waiting. The chip awaited above means Home has loaded.
        listOf(R.string.mode_sleep, R.string.mode_strict, R.string.stats_screen_time, R.string.stats_blocked_attempts,
            R.string.empty_rules).forEach { shows(it) }
        // A second phone logs into the account and creates rules this phone does not have yet.
        val phone = otherPhone()
        val at = Instants.format(System.currentTimeMillis())
        runBlocking {
            // body()!! fails the test at once if the stub refuses the rule.
            api(phone).createAppRule(AppRuleCreate("block", CHAT, mandatory = false, createdAtUnix = at, effectiveAtUnix = at)).body()!!
            api(phone).createSiteRule(SiteRuleCreate("example.org", false, createdAtUnix = at, effectiveAtUnix = at)).body()!!
        }
        // The pull syncs the new rules down. The empty-rules text must leave once they show.
        pullHome()
        await("Chat")
        await("example.org")
        gone(text(R.string.empty_rules))
    }

    /** Job 12. */
    @Test
    fun aStudySessionRunsOverItsAllowlistAndTheServerHoldsItsStartAndEnd() = launched {
        // Study allows only Maps and Notes, then starts at its default length.
        pickStudyApps("Maps", "Notes")
        startStudy()
        await(R.string.study_screen_title)
        pullHome()
        val phone = otherPhone()
        // Exactly one session must exist on the server after the pull.
        val started = sessions(phone).single()
        // Packages are sorted, because their stored order is not what is tested.
        assertEquals(listOf(MAPS, NOTES), started.allowedPackages.sorted())
        // A running session has no end time yet.
        assertNull(started.endedAt)

        // After End, the next pull must give the same session an end time.
        tap(hasText(text(R.string.session_end)) and hasClickAction())
        gone(text(R.string.session_end))
        pullHome()
        assertNotNull(sessions(phone).single().endedAt)
    }

    /** Job 13. */
    @Test
    fun thePickerEditsTheStudyAllowlistAndTheServersModeSettingsHoldIt() = launched {
        pickStudyApps("Chat", "Maps", "Notes", done = false)
        // The plural is chosen by the count 3, and the count is formatted from the string "3".
        await(app.resources.getQuantityString(R.plurals.picker_count, 3, "3"))
        // Unticking Chat leaves two apps.
        tap(hasText("Chat") and isToggleable())
        await(app.resources.getQuantityString(R.plurals.picker_count, 2, "2"))
        leave(hasText(text(R.string.common_done)) and hasClickAction())
        pullHome()
        // The server's study settings hold Maps and Notes only, in that order.
        assertEquals(listOf(MAPS, NOTES), policy(otherPhone()).modes.study.apps)
    }

    /** Job 14. */
    @Test
    fun sleepGetsItsWindowAndAppsAndAWindowOfNoLengthShowsItsMessage() = launched {
        // Sleep's sheet opens from Home's tile, and its allowed apps are Maps and Notes.
        tapTile(R.string.mode_sleep)
        tap(hasText(text(R.string.sleep_allowed_during_sleep)) and hasClickAction())
        listOf("Maps", "Notes").forEach { tap(hasText(it) and isToggleable()) }
        leave(hasText(text(R.string.common_done)) and hasClickAction())
        // 23:00 moved on seven hours meets the 06:00 end.
        stepFrom(hours = 7, more = true)
        // A start equal to the 06:00 end gives a window of no length, which shows the message.
        await(R.string.sleep_window_too_long)
        // One hour back gives 05:00 to 06:00, so the message must leave.
        stepFrom(hours = 1, more = false)
        gone(text(R.string.sleep_window_too_long))
        // Taps the first toggleable on the sheet, which the assertion below expects to leave sleep
        // enabled.
        tap(isToggleable())
        tap(hasText(text(DesignR.string.commit_commit)) and hasClickAction())
        // Saving sleep goes through the hold-to-commit dialog.
        holdToCommit()
        pullHome()
        val sleep = policy(otherPhone()).modes.sleep
        // 300 and 360 are minutes after midnight: 05:00 and 06:00.
        assertEquals(listOf(true, 300, 360, listOf(MAPS, NOTES)), listOf(sleep.enabled, sleep.startMin, sleep.endMin, sleep.apps))
    }

    /** Job 15. */
    @Test
    fun strictStartsOnceBothGrantsAreHeldThroughTheHoldToCommitDialog() = launched { scenario ->
        tapTile(R.string.mode_strict)
        // The same matcher serves the assertion and the tap.
        val commit = hasText(text(DesignR.string.commit_commit)) and hasClickAction()
        await(R.string.perm_grant)
        // Commit stays disabled while either grant is missing.
        compose.onNode(commit).assertIsNotEnabled()
        // The role request and the DND settings open; the user grants each there.
        grantThrough(scenario, RoleManager.ACTION_REQUEST_ROLE) {
            shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_CALL_SCREENING)
        }
        grantThrough(scenario, Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS) {
            shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
        }
        // Commit turns on only once both grants are seen.
        compose.waitUntil(5_000) { compose.onAllNodes(commit and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        tap(commit)
        holdToCommit()
        await(R.string.strict_screen_title)
        // The End text must not remain on the running strict screen.
        gone(text(R.string.session_end))
        pullHome()
        val strict = sessions(otherPhone()).single()
        // Strict is mandatory and lasts 30 minutes, stored as 1,800 seconds.
        assertEquals(listOf("strict", true, 30 * 60), listOf(strict.type, strict.mandatory, strict.durationSec))
    }

    /** Job 16. */
    @Test
    fun customModesAreCreatedEditedStartedAndDeletedAndABlankNameKeepsSaveOff() = launched {
        tab(R.string.nav_modes).performClick()
        tap(hasText(text(R.string.mode_custom_new)) and hasClickAction())
        val save = hasText(text(R.string.common_save)) and hasClickAction()
        // Three spaces count as blank, so Save stays off.
        nameMode("   ")
        compose.onNode(save).assertIsNotEnabled()
        nameMode("Reading")
        listOf("Maps", "Notes").forEach(::checkApp)
        // The new mode is saved with Maps and Notes ticked.
        leave(save)
        await("Reading")

        // Only one custom mode exists, so the first Edit belongs to it.
        tap(hasContentDescription(text(R.string.common_edit)))
        await(R.string.mode_custom_title)
        nameMode("Reading hour")
        // Ticking Maps again unticks it, which leaves Notes alone.
        checkApp("Maps")
        leave(save)
        await("Reading hour")
        pullHome()
        val mode = policy(otherPhone()).modes.custom.single()
        assertEquals(listOf("Reading hour", listOf(NOTES)), listOf(mode.name, mode.apps))

        tab(R.string.nav_modes).performClick()
        // The custom card's Start follows the Study and Strict cards' own.
        tap(hasText(text(R.string.study_start)) and hasClickAction(), index = 2)
        tap(hasText(text(R.string.study_start_session)) and hasClickAction())
        tap(hasText(text(R.string.session_end)) and hasClickAction())
        // Ending the run must clear End from the screen before the mode is deleted.
        gone(text(R.string.session_end))

        tap(hasContentDescription(text(R.string.common_edit)))
        tap(hasText(text(R.string.mode_custom_delete)) and hasClickAction())
        // The confirmation repeats the Delete text. Index 1 is taken as the dialog's button, index
        // 0 being the editor's own.
        leave(hasText(text(R.string.mode_custom_delete)) and hasClickAction(), index = 1)
        gone("Reading hour")
        pullHome()
        // After the pull, the server holds no custom modes.
        assertEquals(emptyList<Any>(), policy(otherPhone()).modes.custom)
    }

    /** Job 17. */
    @Test
    fun anEndTonePickedForStudySoundsWhenTheRunEndsAndItsNotificationStopsIt() {
        // A content URI that the picker answer returns as the chosen tone.
        val tone = Uri.parse("content://media/external/audio/media/7")
        // The player shadow must know a data source's duration, 20,000 ms here, before the app can
        // prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), ShadowMediaPlayer.MediaInfo(20_000, 0))
        var player: ShadowMediaPlayer? = null
        // Keeps the shadow of whatever player the app creates, so its state can be checked.
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        launched { scenario ->
            tab(R.string.nav_modes).performClick()
            // The rows are Sleep, Study and Strict.
            tap(hasText(text(R.string.mode_end_tone_pick)) and hasClickAction(), index = 1)
            scenario.onActivity {
                val pick = shadowOf(it).nextStartedActivityForResult
                // The tone row opens the document picker for a result.
                assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
                shadowOf(it).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(tone))
            }
            // Remove appearing shows the tone was stored for the mode.
            await(R.string.mode_end_tone_remove)

            startStudy()
            val ended = text(R.string.mode_end_study)
            // Chime notifications are found by their title, the study-end text.
            fun chimes() = notifications.allNotifications.filter { it.extras.getString(Notification.EXTRA_TITLE) == ended }
            ticking {
                // The tick that brings up the lock screen has opened the run.
                awaitStarted(LockScreenActivity::class.java.name)
                tap(hasText(text(R.string.session_end)) and hasClickAction())
                gone(text(R.string.session_end))
                // The next tick finds the run over.
                compose.waitUntil(10_000) {
                    // Each poll gives the looper a second, so the next tick runs.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                    chimes().isNotEmpty()
                }
            }
            // The tone started playing with the chime.
            assertEquals(ShadowMediaPlayer.State.STARTED, player?.state)

            // The chime carries exactly one action, Stop.
            val stop = chimes().single().actions.single()
            assertEquals(text(R.string.mode_end_stop), stop.title)
            // Sending Stop's PendingIntent and idling the looper must end the player and take the
            // chime away.
            stop.actionIntent.send()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(ShadowMediaPlayer.State.END, player?.state)
            assertEquals(emptyList<Notification>(), chimes())
        }
    }

    /** Job 18. */
    @Test
    fun duringAStudySessionTheKioskShowsTheLockScreenWhichLaunchesAndRemovesAllowedApps() = ticking {
        // Set inside launched and used after the main activity has closed.
        lateinit var lock: Intent
        launched {
            pickStudyApps("Maps", "Notes")
            startStudy()
            lock = awaitStarted(LockScreenActivity::class.java.name)
        }
        // The lock screen is launched from the exact intent the engine started.
        ActivityScenario.launch<LockScreenActivity>(lock).use {
            await(R.string.mode_study_title)
            await(R.string.lock_remaining)
            tap(hasText("Maps") and hasClickAction())
            // Tapping Maps starts an activity of the Maps package.
            assertEquals(MAPS, shadowOf(app).nextStartedActivity.`package`)

            tap(hasText(text(R.string.mode_remove_app)) and hasClickAction())
            tap(hasText("Notes") and hasClickAction())
            // The confirmation names the app in its title.
            await(text(R.string.mode_remove_title, "Notes"))
            shows(R.string.mode_remove_body)
            tap(hasText(text(R.string.mode_remove_confirm)) and hasClickAction())
            gone("Notes")
            // The next tick takes it out of lock task too.
            compose.waitUntil(10_000) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                // Notes loses lock-task permission once a tick has run.
                !dpm.isLockTaskPermitted(NOTES)
            }
            // Maps, still allowed, keeps its lock-task permission.
            assertTrue(dpm.isLockTaskPermitted(MAPS))
        }
    }

    // ---- the app's start and steps ----------------------------------------------------------------

    /** Runs [steps] in the app signed up through its own screens, from Home. */
    private fun launched(steps: (ActivityScenario<MainActivity>) -> Unit) =
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            signUpThroughScreens()
            // Home is loaded once the first sync pass has mirrored the trial the server granted.
            await(R.string.account_trial_chip)
            // Home has loaded here, so every test's steps start from the same state.
            steps(scenario)
        }

    /** Taps the [index]th node [matcher] finds by its click action (the floating tab bar may cover it). */
    private fun tap(matcher: SemanticsMatcher, index: Int = 0) {
        // Waits until there is an index-th match before reaching for it.
        present(matcher, index)
        val node = compose.onAllNodes(matcher)[index]
        // Scrolling fails for nodes outside a scrollable container, so its failure is ignored.
        runCatching { node.performScrollTo() }
        // The OnClick action needs no touch point, so covered nodes are still tapped.
        node.performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Taps a control that saves and leaves its screen. The screen's clock is held meanwhile: under
     * the test clock the way back would end, and take the screen's view model and its unfinished
     * write with it, before the write's storage work had any real time.
     */
    private fun leave(matcher: SemanticsMatcher, index: Int = 0) {
        present(matcher, index)
        // The tap runs with the clock held, from the moment the node is known to exist.
        clockHeld { tap(matcher, index) }
    }

    private fun present(matcher: SemanticsMatcher, index: Int) =
        compose.waitUntil(5_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().size > index }

    /** Runs [step] with the screen's clock held for a real second, while the main thread's work runs. */
    private fun clockHeld(step: () -> Unit) {
        // With auto-advance off, the Compose clock stands still during the step.
        compose.mainClock.autoAdvance = false
        step()
        // 20 × 50 ms gives a real second, with the main looper idled after each sleep.
        repeat(20) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Auto-advance is restored so later waits move the clock again.
        compose.mainClock.autoAdvance = true
    }

    /** The Study sheet from Home's tile, its Allowed apps row, the picker with [labels] ticked. */
    private fun pickStudyApps(vararg labels: String, done: Boolean = true) {
        // Home first, since the Study tile lives there.
        tab(R.string.nav_home).performClick()
        tapTile(R.string.mode_study)
        tap(hasText(text(R.string.study_allowed_apps)) and hasClickAction())
        await(R.string.picker_title)
        // Each label's toggle flips once, so a label already ticked would be unticked.
        labels.forEach { tap(hasText(it) and isToggleable()) }
        // With done false the picker stays open, so the caller can change it further.
        if (done) leave(hasText(text(R.string.common_done)) and hasClickAction())
    }

    /** The Study sheet from Home's tile, started at its duration. */
    private fun startStudy() {
        tab(R.string.nav_home).performClick()
        tapTile(R.string.mode_study)
        // Starts at the sheet's default length. End appearing means the run has begun.
        tap(hasText(text(R.string.study_start_session)) and hasClickAction())
        await(R.string.session_end)
    }

    /** Moves the sleep window's start by [hours] in the time picker. */
    private fun stepFrom(hours: Int, more: Boolean) {
        tap(hasText(text(R.string.sleep_from)) and hasClickAction())
        // The step's description is formatted with the hours unit, so one match stands for a
        // one-hour step.
        val step = text(if (more) DesignR.string.picker_step_more else DesignR.string.picker_step_less, text(DesignR.string.picker_hours))
        // Each tap moves the start by one hour.
        repeat(hours) { tap(hasContentDescription(step)) }
        tap(hasText(text(R.string.common_done)) and hasClickAction())
    }

    /** Presses the hold-to-commit button until it commits. */
    private fun holdToCommit() {
        // The button is matched by its hold text and click action, and is found once the text
        // appears.
        val button = compose.onNode(hasText(text(R.string.commit_hold)) and hasClickAction())
        await(R.string.commit_hold)
        clockHeld {
            // Only a press goes down, with no release. Moving the clock by HOLD_MS makes the hold
            // last that long in the button's time.
            button.performTouchInput { down(center) }
            compose.mainClock.advanceTimeBy(HOLD_MS)
        }
        // The hold text leaves once the dialog has committed.
        gone(text(R.string.commit_hold))
    }

    /** Types [name] in the editor's first field, the mode's name. */
    private fun nameMode(name: String) = compose.onAllNodes(hasSetTextAction())[0].performTextReplacement(name)

    /** Ticks or unticks the app [label] in the custom-mode editor's list, whose boxes follow the names' order. */
    private fun checkApp(label: String) {
        // Scrolls the lazy list until the label's row is composed.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(label))
        // The checkbox index is the label's place in alphabetical order: Chat 0, Maps 1, Notes 2.
        tap(isToggleable(), index = APPS.map { it.second }.sorted().indexOf(label))
    }

    /** Taps the next Grant, answers the screen it opens ([action]) after [grant]. */
    private fun grantThrough(scenario: ActivityScenario<MainActivity>, action: String, grant: () -> Unit) {
        val button = hasText(text(R.string.perm_grant)) and hasClickAction()
        // Each granted row loses its Grant button, so the count drops by one.
        val left = compose.onAllNodes(button).fetchSemanticsNodes().size
        tap(button)
        scenario.onActivity {
            val asked = shadowOf(it).nextStartedActivityForResult
            // The Grant button must open the screen expected for that grant.
            assertEquals(action, asked.intent.action)
            // The shadow state is granted before the result is returned, so the app sees it on
            // return.
            grant()
            // RESULT_OK with no data, as returning from those settings screens.
            shadowOf(it).receiveResult(asked.intent, Activity.RESULT_OK, null)
        }
        compose.waitUntil(5_000) { compose.onAllNodes(button).fetchSemanticsNodes().size < left }
    }

    /** Runs [steps] while the engine's blocker service ticks. */
    private fun ticking(steps: () -> Unit) {
        // The service is created, which starts its ticks, only for the length of the steps.
        val blocker = Robolectric.buildService(AppBlockerService::class.java).create()
        try {
            steps()
        } finally {
            // In finally, so a failed step still waits for a running tick.
            stopBlocker(blocker)
        }
    }

    /** The engine ticks until the activity [className] is started; its intent. */
    private fun awaitStarted(className: String): Intent {
        var started: Intent? = null
        compose.waitUntil(10_000) {
            // A second of looper time per poll lets the engine's next tick post its start.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // Drains every started intent and keeps the first of the class. Other starts are
            // dropped from the queue.
            generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == className }
                ?.let { started = it }
            started != null
        }
        return started!!
    }

    // ---- the stand-in as another phone of the account sees it --------------------------------------

    private fun otherPhone(): String {
        // Another device checks in and logs in as the same member, seeing the account as the
        // server holds it.
        val token = checkIn("other-phone")
        runBlocking { api(token).login(LoginBody(EMAIL, PASSWORD)).body()!! }
        return token
    }

    /**
     * The policy as that phone reads it from the stub.
     */
    private fun policy(token: String) = runBlocking { api(token).policy(null, null).body()!! }

    /** The account's sessions, all of them. */
    private fun sessions(token: String) = runBlocking { api(token).sessions(Int.MAX_VALUE).body()!! }

    private companion object {
        /** A little over the button's 1.5 s hold. */
        const val HOLD_MS = 1_600L
        const val CHAT = "org.example.chat"
        const val MAPS = "org.example.maps"
        const val NOTES = "org.example.notes"
        /**
         * Sorting these labels gives checkApp's box order.
         */
        val APPS = listOf(CHAT to "Chat", MAPS to "Maps", NOTES to "Notes")
    }
}
