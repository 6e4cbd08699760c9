/*
 * Builds the Modes report: time totals for a chosen span and a session log grouped by day.
 * ModeReportSection collects the mode history as state and joins its sleep runs with the given
 * sessions. It passes them to ModeStats.report, then picks the today, week or month totals by the
 * span the user saved. The same span sets the first day handed to SessionLog.build. SessionLogList
 * groups those rows by day and draws each one through SessionRow and endTag. Both computed results
 * are remembered and keyed on runs and sessions, with span added as a key for the rows.
 */
package com.obtalio.adults.ui.reports

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obtalio.adults.R
import com.obtalio.adults.modes.ModeHistory
import com.obtalio.adults.modes.ModeKind
import com.obtalio.adults.modes.ModeRun
import com.obtalio.adults.modes.ModeStats
import com.obtalio.adults.modes.ModeTotals
import com.obtalio.adults.modes.SessionEnd
import com.obtalio.adults.modes.SessionEntry
import com.obtalio.adults.modes.SessionLog
import com.obtalio.adults.ui.UiFormats
import com.obtalio.core.design.Border
import com.obtalio.core.design.Shapes
import com.obtalio.core.design.Spacing
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.components.GlyphBadge
import com.obtalio.core.design.components.Glyph
import com.obtalio.core.design.components.InsetDivider
import com.obtalio.core.design.components.SectionHeader
import com.obtalio.core.design.components.StatItem
import com.obtalio.core.design.components.StatStrip
import com.obtalio.core.design.components.ObtalioCard
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Vertical padding inside a span chooser pill. */
private val PILL_VERTICAL = 6.dp

/** Badge size for a session row's activity glyph. */
private val SESSION_PLATE = 36.dp

/**
 * The Modes report block: sleep, study and strict time for today, this week
 * or this month, plus the per-session log.
 *
 * @param sessions the sessions to report alongside the recorded mode history.
 */
@Composable
fun ModeReportSection(
    sessions: List<SessionEntry>,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The collected runs serve only as a remember key below: each new emission recomputes the
    // report and the rows, which read the history again through runsSoFar.
    val runs by ModeHistory.runs(context).collectAsState()
    // rememberSaveable keeps the chosen span across configuration changes and recreation, starting
    // from TODAY.
    var span by rememberSaveable { mutableStateOf(Span.TODAY) }
    // The zone, today and the current time are read only when runs or sessions change, so they
    // stay fixed between such changes.
    val report = remember(runs, sessions) {
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        // Sleep runs from the mode history, joined with the given sessions.
        val all = ModeHistory.runsSoFar(context, System.currentTimeMillis())
            .filter { it.kind == ModeKind.SLEEP } +
            sessions.map { ModeRun(it.kind, it.startMs, it.endMs, it.name) }
        // The result carries separate today, week and month totals, all anchored on the same
        // today.
        ModeStats.report(all, zone, today)
    }
    // This when has no else branch, so each new Span value needs its own branch here.
    val totals = when (span) {
        Span.TODAY -> report.today
        Span.WEEK -> report.week
        Span.MONTH -> report.month
    }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SectionHeader(
            text = stringResource(R.string.reports_modes_title),
            modifier = Modifier.padding(top = Spacing.xl, bottom = Spacing.sm),
        )
        // Writing the saveable state recomposes the section, which swaps the totals and rebuilds
        // the rows, since span is a key of the rows' remember.
        SpanChooser(span = span, onSelect = { span = it })
        Spacer(Modifier.height(Spacing.sm))
        StatStrip(stats = statsOf(totals))
        // TODAY gets no average line because its totals already cover a single day.
        if (span != Span.TODAY) {
            // Week and month also show the daily average.
            Spacer(Modifier.height(Spacing.xs))
            // The divisions are integer divisions and use the full span length, including days
            // with no data; for example, 3000 sleep minutes over 7 days gives 428 minutes per day,
            // and the remainder is dropped.
            val spanDays = span.days.toInt()
            Text(
                text = stringResource(
                    R.string.reports_modes_average,
                    UiFormats.hoursMinutes(totals.sleepMinutes / spanDays),
                    UiFormats.hoursMinutes(totals.studyMinutes / spanDays),
                ),
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = ObtalioTheme.textStyles.caption,
            )
        }
        // The session log follows the chosen span.
        val rows = remember(runs, sessions, span) {
            // Unlike the report above, the log takes every run kind from the history, not just
            // sleep.
            val zone = ZoneId.systemDefault()
            val today = LocalDate.now(zone)
            // first counts today as the first day. A 7-day span starts at today minus 6, giving
            // seven calendar days.
            SessionLog.build(
                sessions = sessions,
                runs = ModeHistory.runsSoFar(context, System.currentTimeMillis()),
                zone = zone,
                first = today.minusDays(span.days - 1),
            )
        }
        // The log sits inside the same Column, so its header and cards stack below the stats.
        SessionLogList(rows = rows)
    }
}

/**
 * This is composable only because stringResource needs composition; the item order sets the strip
 * order of sleep, study, strict.
 */
@Composable
private fun statsOf(totals: ModeTotals): List<StatItem> = listOf(
    StatItem(
        value = UiFormats.hoursMinutes(totals.sleepMinutes),
        label = stringResource(R.string.reports_modes_sleep),
    ),
    StatItem(
        value = UiFormats.hoursMinutes(totals.studyMinutes),
        label = stringResource(R.string.reports_modes_study),
    ),
    StatItem(
        value = UiFormats.hoursMinutes(totals.strictMinutes),
        label = stringResource(R.string.reports_modes_strict),
    ),
)

/** The Day / Week / Month span chooser. */
@Composable
private fun SpanChooser(span: Span, onSelect: (Span) -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
        verticalAlignment = Alignment.Top,
    ) {
        // Span.entries sets the pill order. The selected pill gets the accent border and text, and
        // the others get the line border and soft text.
        Span.entries.forEach { option ->
            val selected = option == span
            // clip comes before clickable so the ripple stays pill-shaped, and padding comes after
            // clickable so the padded area also takes taps.
            Text(
                text = stringResource(option.label),
                modifier = Modifier
                    .clip(Shapes.pill)
                    .border(
                        Border.hairline,
                        if (selected) ObtalioTheme.colors.accent else ObtalioTheme.colors.line,
                        Shapes.pill,
                    )
                    .clickable(role = Role.Tab) { onSelect(option) }
                    .padding(horizontal = Spacing.md, vertical = PILL_VERTICAL),
                color = if (selected) ObtalioTheme.colors.accent else ObtalioTheme.colors.textSoft,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/** The per-session log, grouped by day. */
@Composable
private fun SessionLogList(rows: List<SessionEntry>) {
    // The zone is read on every composition and used both for grouping and for the clock times of
    // each row.
    val zone = ZoneId.systemDefault()
    SectionHeader(
        text = stringResource(R.string.reports_sessions_title),
        modifier = Modifier.padding(top = Spacing.xl, bottom = Spacing.sm),
    )
    // With no rows, the header still shows, followed by the empty message, and the function
    // returns before any grouping.
    if (rows.isEmpty()) {
        Text(
            text = stringResource(R.string.reports_sessions_empty),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        return
    }
    val today = LocalDate.now(zone)
    // groupBy keeps days in the order they first appear and keeps entries in their order within
    // each day, so the screen follows the order SessionLog.build returns.
    rows.groupBy { SessionLog.dayOf(it, zone) }.forEach { (day, entries) ->
        Text(
            text = dayLabel(day, today),
            modifier = Modifier.padding(top = Spacing.sm, bottom = Spacing.xs),
            color = ObtalioTheme.colors.textSoft,
            style = MaterialTheme.typography.titleSmall,
        )
        ObtalioCard {
            // A divider is drawn before every row except the first, so there is one between each
            // pair of rows and none at the edges.
            entries.forEachIndexed { index, entry ->
                if (index > 0) InsetDivider()
                // The zone is passed as its id string, which is the form UiFormats.clock takes.
                SessionRow(
                    entry = entry,
                    zoneId = zone.id,
                )
            }
        }
    }
}

/** One session: kind glyph, name + time range, and its length with an ending tag. */
@Composable
private fun SessionRow(entry: SessionEntry, zoneId: String) {
    // mergeDescendants makes accessibility services read the glyph, texts and tags as one item.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {}
            .padding(vertical = Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        // Moon for sleep, shield for strict, book for everything else.
        val glyph = when (entry.kind) {
            ModeKind.SLEEP -> Glyph.MOON
            ModeKind.STRICT -> Glyph.SHIELD
            else -> Glyph.BOOK
        }
        // Dark theme uses the high surface container; light uses the accent tint.
        val plate = if (ObtalioTheme.colors.dark)
            MaterialTheme.colorScheme.surfaceContainerHigh else ObtalioTheme.colors.accentTint
        GlyphBadge(
            glyph = glyph,
            size = SESSION_PLATE,
            containerColor = plate,
        )
        // weight(1f) gives the title column all spare width, which pushes the duration column to
        // the end.
        Column(modifier = Modifier.weight(1f)) {
            // Custom sessions show their own name; the others the category word.
            val title = when (entry.kind) {
                ModeKind.SLEEP -> stringResource(R.string.reports_modes_sleep)
                ModeKind.STRICT -> stringResource(R.string.reports_modes_strict)
                ModeKind.STUDY -> stringResource(R.string.reports_modes_study)
                // A custom session with a null name gets an empty title.
                ModeKind.CUSTOM -> entry.name.orEmpty()
            }
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurface,
                style = ObtalioTheme.textStyles.rowTitle,
            )
            val start = UiFormats.clock(entry.startMs, zoneId)
            // A running session shows the "now" word instead of formatting endMs.
            val end = when (entry.end) {
                SessionEnd.RUNNING -> stringResource(R.string.reports_sessions_now)
                else -> UiFormats.clock(entry.endMs, zoneId)
            }
            Text(
                text = stringResource(R.string.reports_sessions_range, start, end),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = ObtalioTheme.textStyles.caption,
            )
        }
        // The duration and its ending tag stack right-aligned against the row's end edge.
        Column(horizontalAlignment = Alignment.End) {
            Text(
                text = UiFormats.hoursMinutes(entry.minutes),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.labelLarge,
            )
            // The tag text and its colour come from one lookup, so they always match the same
            // ending.
            val (tag, tagColor) = endTag(entry.end)
            Text(
                text = tag,
                color = tagColor,
                style = ObtalioTheme.textStyles.caption,
            )
        }
    }
}

/**
 * An early ending uses the danger colour and a running session the accent, while completed and
 * by-support endings share the soft text colour.
 */
@Composable
private fun endTag(end: SessionEnd): Pair<String, Color> = when (end) {
    SessionEnd.COMPLETED -> stringResource(R.string.reports_sessions_completed) to
        ObtalioTheme.colors.textSoft
    SessionEnd.EARLY -> stringResource(R.string.reports_sessions_early) to
        ObtalioTheme.colors.danger
    SessionEnd.BY_SUPPORT -> stringResource(R.string.reports_sessions_support) to
        ObtalioTheme.colors.textSoft
    SessionEnd.RUNNING -> stringResource(R.string.reports_sessions_running) to
        ObtalioTheme.colors.accent
}

/** Today / Yesterday for the newest days, the full date after that. */
@Composable
private fun dayLabel(day: LocalDate, today: LocalDate): String {
    // Falls back to the default locale when the configuration has none.
    val locale = LocalConfiguration.current.locales[0] ?: Locale.getDefault()
    // The day is compared with today and yesterday first. Any other day uses the locale's full
    // weekday name followed by day and month numbers separated by a slash, with no year.
    return when (day) {
        today -> stringResource(R.string.reports_modes_today)
        today.minusDays(1) -> stringResource(R.string.reports_sessions_yesterday)
        else -> day.format(DateTimeFormatter.ofPattern("EEEE d/M", locale))
    }
}
