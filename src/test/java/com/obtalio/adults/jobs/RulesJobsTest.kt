/*
 * Drives the Rules tab of a signed-up app through its default view and its sites, factors and
 * network segments, and checks each change twice: on screen, and in what the server returns
 * through the app's own API client. Every test calls signUp first and then runs its steps inside
 * launch. openRules moves to the tab and refreshes before any row is looked up. Screen steps use
 * tap and await, which wait for text to appear. serverRules, windowOf and the api reads block the
 * test thread, and each throws if the response has no body.
 */
package com.obtalio.adults.jobs

import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.obtalio.adults.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 19-23: the Rules tab of a signed-up app, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RulesJobsTest : SignedUpApp() {

    /**
     * Pulls to refresh so the rows match the server before any lookup. A non-null string id then
     * picks that segment through its tab; null stays on whatever view the tab opens with.
     */
    private fun openRules(segment: Int? = null) {
        tab(R.string.nav_rules).performClick()
        pullToRefresh()
        segment?.let { tab(it).performClick() }
    }

    /** The dialog's button: no list to scroll there. */
    private fun confirm(id: Int) = compose.onNodeWithText(text(id)).performClick()

    /**
     * Passes null as the only argument. The !! throws a null-pointer error if the response has no
     * body.
     */
    private fun serverRules() = runBlocking { api.rules(null).body()!!.rules }

    /**
     * Returns the one rule with this target as [start, end] in minutes. single throws if no rule
     * matches or if more than one does, so a missing or duplicated rule fails here.
     */
    private fun windowOf(target: String) = serverRules().single { it.target == target }.let { listOf(it.windowStartMin, it.windowEndMin) }

    /** Flips the block sheet's All day switch. */
    private fun allDay() = compose.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)

    /** Job 19: limit, block, add by name and store link, edit, remove; a locked rule stays. */
    @Test
    fun appRulesAreMadeEditedAndRemovedAndTheServerHoldsThem() {
        signUp()
        launch {
            openRules()
            await("Chat")
            // The limit sheet is saved untouched, and the remaining line then reads 30 minutes.
            tap("Chat"); tap(R.string.rules_set_limit); tap(R.string.common_save)
            await(text(R.string.rule_remaining, text(R.string.unit_minutes_short, "30")))
            // The forever term makes Maps a rule held for good. Later steps check that it opens
            // read-only and that the server marks it lifetime.
            tap("Maps"); tap(R.string.rules_block); tap(R.string.commit_forever); tap(R.string.block_title)
            await(R.string.rule_blocked_forever)
            // News is blocked with its All day switch flipped once. The window check further down
            // expects this single flip to leave 1320 to 420 minutes.
            tap("News"); tap(R.string.rules_block); allDay(); tap(R.string.block_title)

            // Opens the sheet for apps that are not on the phone.
            tap(R.string.rules_block_not_installed)
            // Two lines at once: a bare package name and a store link whose id query parameter
            // names the package. The final server set expects both packages, so the link is
            // reduced to its id.
            type(R.string.package_field_label, "com.example.notes\nhttps://play.google.com/store/apps/details?id=com.example.game&hl=en")
            tap(R.string.common_continue); tap(R.string.block_title)
            // The bulk result counts both lines together as 2 apps.
            await(text(R.string.bulk_done, "2 apps"))

            // Editing the limit: the 60-minute chip replaces the earlier 30.
            tap("Chat"); tap(R.string.common_edit); tap(text(com.obtalio.core.design.R.string.study_minutes_chip, "60")); tap(R.string.common_save)
            await(text(R.string.rule_remaining, text(R.string.unit_minutes_short, "60")))
            // Hours cleared on a synced block reach the server, and the next pull keeps them cleared.
            pullToRefresh()
            // 22 * 60 is 1320 and 7 * 60 is 420 minutes after midnight, so the window runs past
            // midnight.
            assertEquals(listOf(22 * 60, 7 * 60), windowOf("com.example.news"))
            tap("News"); tap(R.string.common_edit); allDay(); tap(R.string.common_save)
            pullToRefresh()
            assertEquals(listOf(null, null), windowOf("com.example.news"))
            tap("News"); tap(R.string.common_edit)
            // Reopening the edit sheet shows All day on, which matches the cleared window.
            compose.onNode(isToggleable()).assertIsOn()
            tap(R.string.common_save)
            // News is deleted here, so it is absent from the final server set.
            tap("News"); tap(R.string.common_delete)
            // A rule held for good opens read-only: no edit or delete.
            tap("Maps")
            await(R.string.commit_locked_forever)
            compose.onAllNodes(hasText(text(R.string.common_delete))).assertCountEquals(0)
            tap(R.string.common_done)

            // A last pull before reading the server, so every local change has been sent.
            pullToRefresh()
            val held = serverRules().associateBy { it.target }
            // This set shows that both bulk additions arrived and that News was removed.
            assertEquals(setOf("com.example.chat", "com.example.maps", "com.example.notes", "com.example.game"), held.keys)
            assertEquals(60, held.getValue("com.example.chat").minutesPerDay)
            assertEquals(true, held.getValue("com.example.maps").lifetime)
        }
    }

    /** Job 20: one site, then many with a line that is no domain; edit and remove. */
    @Test
    fun sitesAreBlockedOneAndManyEditedAndRemoved() {
        signUp()
        launch {
            openRules(R.string.rules_sites)
            tap(R.string.sites_add)
            // A full URL with a path is kept as its host alone, and the row shows that host.
            type(R.string.sites_field_label, "https://www.example.com/page")
            tap(R.string.block_title)
            await("www.example.com")
            tap(R.string.sites_add)
            // The middle line is not a domain. The sheet warns about unreadable lines but still
            // blocks the other two.
            type(R.string.sites_field_label, "news.example\nnot a site\nvideo.example")
            await(R.string.lines_unreadable)
            tap(R.string.block_title)
            await(text(R.string.bulk_done, "2 sites"))

            // Editing a site can raise its term to forever.
            tap("news.example"); tap(R.string.common_edit); tap(R.string.commit_forever); tap(R.string.common_save)
            await(R.string.rule_blocked_forever)
            tap("video.example"); tap(R.string.common_delete)
            // The deleted row must leave the list before the server is read.
            gone("video.example")

            pullToRefresh()
            val held = serverRules().associateBy { it.target }
            assertEquals(setOf("www.example.com", "news.example"), held.keys)
            assertEquals(true, held.getValue("news.example").lifetime)
        }
    }

    /** Job 21: factors on with a term, and off again; a locked one is read-only. */
    @Test
    fun securityFactorsAreTurnedOnAndOffAndTheServerHoldsThem() {
        signUp()
        launch {
            openRules(R.string.rules_factors)
            // Each factor opens a sheet. The On choice is picked there, and for safe boot the
            // forever term as well, before saving.
            tap(R.string.factor_lock_adb); tab(R.string.factor_on).performClick(); tap(R.string.common_save)
            tap(R.string.factor_lock_safe_boot); tab(R.string.factor_on).performClick(); tap(R.string.commit_forever); tap(R.string.common_save)
            await(R.string.factor_on_forever)
            tap(R.string.factor_lock_add_user); tab(R.string.factor_on).performClick(); tap(R.string.common_save)
            // The refresh comes between turning add-user on and turning it off, so the off acts on
            // a factor that has already synced. The final check expects it disabled.
            pullToRefresh()
            tap(R.string.factor_lock_add_user); tab(R.string.factor_off).performClick(); tap(R.string.common_save)
            // Safe boot was set forever, so its sheet opens locked.
            tap(R.string.factor_lock_safe_boot)
            await(R.string.commit_locked_forever)
            tap(R.string.common_done)

            pullToRefresh()
            // Calls policy with two null arguments. Only enabled factors are kept, keyed by factor
            // name.
            val held = runBlocking { api.policy(null, null).body()!!.factors }.filter { it.enabled }.associateBy { it.factor }
            assertEquals(setOf("lock_adb", "lock_safe_boot"), held.keys)
            assertEquals(true, held.getValue("lock_safe_boot").lifetime)
        }
    }

    /** Job 22: internet-filter choices saved straight to the server; a locked one is read-only. */
    @Test
    fun internetFilterChoicesAreSaved() {
        signUp()
        launch {
            openRules(R.string.rules_network)
            // Waits for the filter list to load before tapping.
            await("Gambling")
            tap("Gambling"); tab(R.string.factor_on).performClick(); tap(R.string.common_save)
            // Adult content goes on forever, so reopening it shows the locked note.
            tap("Adult content"); tab(R.string.factor_on).performClick(); tap(R.string.commit_forever); tap(R.string.common_save)
            await(R.string.factor_on_forever)
            tap("Adult content")
            await(R.string.commit_locked_forever)
            tap(R.string.common_done)

            // No refresh comes before this read, so each save must already be on the server once
            // its sheet closes.
            val held = runBlocking { api.network().body()!! }.filter { it.enabled }.associateBy { it.key }
            assertEquals(setOf("gambling", "adult"), held.keys)
            assertEquals(true, held.getValue("adult").lifetime)
        }
    }

    /** Job 23: the device owner removes an app; a removal Android refuses is told. */
    @Test
    fun anAppIsUninstalledAndARefusalIsTold() {
        signUp()
        // The installer shadow records the status receiver that each uninstall request registers.
        val installer = shadowOf(app.packageManager.packageInstaller)
        launch {
            openRules()
            await("Chat")
            tap("Chat"); tap(R.string.app_uninstall); confirm(R.string.app_uninstall)
            // Waits up to 10 seconds for the app to ask Android to uninstall Chat.
            compose.waitUntil(10_000) { installer.getLastUninstalledStatusReceiver("com.example.chat") != null }
            // The package is removed from the shadow package manager before the answer is sent, so
            // the installed list no longer holds it.
            shadowOf(app.packageManager).deletePackage("com.example.chat")
            // Sending STATUS_SUCCESS through the registered receiver plays Android's answer to the
            // request. After that, the Chat row must go.
            installer.getLastUninstalledStatusReceiver("com.example.chat")!!
                .sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
            gone("Chat")

            tap("Maps"); tap(R.string.app_uninstall); confirm(R.string.app_uninstall)
            compose.waitUntil(10_000) { installer.getLastUninstalledStatusReceiver("com.example.maps") != null }
            // Maps gets STATUS_FAILURE_BLOCKED and stays installed. The failure message carries
            // the numeric status code.
            installer.getLastUninstalledStatusReceiver("com.example.maps")!!
                .sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_BLOCKED), null, null)
            await(text(R.string.app_uninstall_failed, "${PackageInstaller.STATUS_FAILURE_BLOCKED}"))
        }
    }
}
