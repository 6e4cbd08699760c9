/*
 * Robolectric tests of the Reports tab of a signed-up app, checking the UI and the server's week.
 * The first test feeds usage events to the shadow UsageStatsManager and reports yesterday's row
 * through the API. It runs a study session, then checks today's minutes, a past day's figures, the
 * session history, and the week the server returns. The second test sets the engine clock to the
 * day after the Cairo zone's last clock change and checks that the bars step back whole calendar
 * days.
 */
package com.obtalio.adults.jobs

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import com.obtalio.adults.R
import com.obtalio.adults.ui.UiFormats
import com.obtalio.core.engine.limit.UsageLedger
import com.obtalio.core.engine.spi.EngineHooks
import com.obtalio.core.network.dto.UsageReport
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 24: the Reports tab of a signed-up app, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ReportsJobsTest : SignedUpApp() {

    /** Today's use goes up and comes back in the week; a past day shows the server's figures; the history shows a finished session. */
    @Test
    fun theWeekShowsTheUsageTheServerHoldsAndTheHistoryAFinishedSession() {
        signUp()
        val now = System.currentTimeMillis()
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).apply {
            // Resumed eight minutes ago and paused one minute ago gives 7 minutes of use today,
            // the figure checked on screen and on the server.
            addEvent("com.example.chat", now - 8 * MINUTE, UsageEvents.Event.ACTIVITY_RESUMED)
            addEvent("com.example.chat", now - MINUTE, UsageEvents.Event.ACTIVITY_PAUSED)
        }
        val today = UsageLedger.dayKey(now, ZONE)
        // Yesterday's key is taken 24 hours before now, in the same zone as today's.
        val yesterday = UsageLedger.dayKey(now - 24 * 60 * MINUTE, ZONE)
        // What this phone reported yesterday.
        runBlocking { api.reportUsage(UsageReport(listOf(UsageReport.Row(yesterday, "com.example.news", 25, 3, 0)))) }
        launch {
            tab(R.string.nav_rules).performClick()
            pullToRefresh()
            tab(R.string.nav_home).performClick()
            // Starting and ending a study session leaves one finished session for the history to
            // show.
            tapTile(R.string.mode_study)
            tap(R.string.study_start_session)
            tap(R.string.session_end)

            tab(R.string.nav_reports).performClick()
            await("Chat")
            await(text(R.string.unit_minutes_short, "7"))
            await(R.string.reports_sessions_early)
            val bars = compose.onAllNodes(hasContentDescription(text(R.string.stats_screen_time), substring = true))
            // With seven bars oldest first, index 6 is today and index 5 is yesterday, the day
            // whose 25 minutes of News were reported above.
            bars[5].performClick()
            await("News")
            await(text(R.string.unit_minutes_short, "25"))
        }
        val week = runBlocking { api.usageWeek().body()!! }.days.associate { it.day to it.apps.associate { a -> a.packageName to a.minutes } }
        // The server's week holds today's 7 minutes under today's key, so today's use was sent up.
        assertEquals(7, week[today]?.get("com.example.chat"))
    }

    /** The week is seven calendar days, the day of the zone's last clock change among them. */
    @Test
    fun theWeekStepsBackWholeDaysOverAClockChange() {
        signUp()
        val zone = ZoneId.of(ZONE)
        // isGap means the clocks went forward, making that day short; otherwise they went back and
        // the day was long.
        val change = zone.rules.previousTransition(Instant.now())
        val day = change.dateTimeAfter.toLocalDate()
        // The next day's first half hour after a short day, its last after a long one.
        val now = day.plusDays(1).atTime(if (change.isGap) LocalTime.of(0, 30) else LocalTime.of(23, 30)).atZone(zone)
        launch {
            EngineHooks.setClock { now.toInstant().toEpochMilli() }
            tab(R.string.nav_reports).performClick()
            val bars = hasContentDescription(text(R.string.stats_screen_time), substring = true)
            // The test waits until all seven bars are there before indexing them.
            compose.waitUntil(10_000) { compose.onAllNodes(bars).fetchSemanticsNodes().size >= 7 }
            // Index 4 is two calendar days before now's date, which is the day before the change.
            // Stepping back in 24-hour spans from a time this close to midnight would land on
            // another date across the changed day.
            compose.onAllNodes(bars)[4].performClick()
            // The expected label is built from noon of that day, well clear of the hour the clocks
            // changed.
            await(UiFormats.date(day.minusDays(1).atTime(12, 0).atZone(zone).toInstant().toEpochMilli(), ZONE))
        }
    }

    private companion object {
        /**
         * A minute in milliseconds.
         */
        const val MINUTE = 60_000L
        /**
         * The zone both the day keys and the expected date labels use.
         */
        const val ZONE = "Africa/Cairo"
    }
}
