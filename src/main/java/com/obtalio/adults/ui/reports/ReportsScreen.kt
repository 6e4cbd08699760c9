/*
 * Renders the reports screen in Compose. ReportsScreen collects the view model's report state and
 * session log in a lifecycle-aware way and hands both, with the selectDay callback, to
 * ReportsContent, which draws only from the values it is given. While no day is selected, the
 * screen shows just the title and a loading block. Once a day is selected, it shows a week chart,
 * that day's stats, the mode report and a per-app usage list. The chart draws days in reverse
 * order, so indices are flipped on the way in and on the way out, while onSelectDay always
 * receives indices in the state's own order.
 */
package com.obtalio.adults.ui.reports

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obtalio.adults.R
import com.obtalio.adults.modes.SessionEntry
import com.obtalio.adults.ui.UiFormats
import com.obtalio.core.design.Border
import com.obtalio.core.design.Shapes
import com.obtalio.core.design.Spacing
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.numericStyle
import com.obtalio.core.design.components.APP_ICON_SIZE
import com.obtalio.core.design.components.AppIcon
import com.obtalio.core.design.components.EmptyState
import com.obtalio.core.design.components.Glyph
import com.obtalio.core.design.components.InsetDivider
import com.obtalio.core.design.components.LoadingBlock
import com.obtalio.core.design.components.ScreenTitle
import com.obtalio.core.design.components.SealWeekBars
import com.obtalio.core.design.components.SectionHeader
import com.obtalio.core.design.components.StatItem
import com.obtalio.core.design.components.StatStrip
import com.obtalio.core.design.components.ObtalioCard
import com.obtalio.core.design.components.Tag
import com.obtalio.core.design.components.UsageBar
import com.obtalio.core.design.components.WeekBar
import com.obtalio.core.design.components.navBarClearance
import com.obtalio.core.design.components.obtalioCard

/**
 * شاشة التقارير: شريط الأسبوع، إحصاءات اليوم المختار، تقرير الأوضاع، واستخدام التطبيقات.
 */
@Composable
fun ReportsScreen(modifier: Modifier = Modifier, viewModel: ReportsViewModel = hiltViewModel()) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // سجل الجلسات لقسم تقرير الأوضاع.
    val sessions by viewModel.sessionLog.collectAsStateWithLifecycle()
    // Arguments are positional, so sessions must stay fourth to match the ReportsContent
    // signature.
    ReportsContent(state, viewModel::selectDay, modifier, sessions)
}

/** العرض الصرف لشاشة التقارير، بلا ViewModel. */
@Composable
fun ReportsContent(
    state: ReportsUiState,
    onSelectDay: (Int) -> Unit,
    modifier: Modifier = Modifier,
    sessions: List<SessionEntry> = emptyList(),
) {
    // A null selection is the loading case: it hides the chart card and swaps the rest of the
    // content for LoadingBlock.
    val selected = state.selected
    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Spacing.gutter),
    ) {
        // The trailing lambda puts the span pill beside the title.
        ScreenTitle(stringResource(R.string.reports_title), Modifier.padding(vertical = Spacing.md)) {
            SpanPill(stringResource(R.string.reports_last7))
        }
        if (selected != null) {
            ObtalioCard(Modifier.padding(top = Spacing.xs)) {
                Text(selected.dateLabel, style = MaterialTheme.typography.titleSmall, color = ObtalioTheme.colors.textSoft)
                Spacer(Modifier.height(Spacing.lg))
                // الأيام معكوسة للرسم، فيُحوَّل الفهرس بين الترتيبين ذهاباً وإياباً.
                val last = state.days.lastIndex
                // Worked example: with 7 days, last is 6, so selectedIndex 0 is drawn at chart
                // position 6. Tapping chart position 2 calls onSelectDay(4). The lambda is
                // remembered on onSelectDay and last, so it is rebuilt only when the callback or
                // the day count changes.
                SealWeekBars(
                    state.days.asReversed().map { day -> weekBar(day, state.peakMinutes) },
                    selected = last - state.selectedIndex,
                    onSelect = remember(onSelectDay, last) { { i: Int -> onSelectDay(last - i) } },
                    height = CHART_HEIGHT,
                )
            }
        }

        if (selected == null) {
            LoadingBlock()
        } else {
            // Index 0 gets the home_today string instead of its day name. Every other index shows
            // selected.dayName.
            SectionHeader(
                if (state.selectedIndex == 0) stringResource(R.string.home_today) else selected.dayName,
                SECTION_PADDING,
            )
            // The blocked-attempts figure is emphasized only when it is above zero.
            StatStrip(
                listOf(
                    StatItem(UiFormats.hoursMinutes(selected.totalMinutes), stringResource(R.string.stats_screen_time)),
                    StatItem(UiFormats.number(selected.opens), stringResource(R.string.stats_opens)),
                    StatItem(
                        UiFormats.number(selected.blockedAttempts),
                        stringResource(R.string.stats_blocked_attempts),
                        emphasized = selected.blockedAttempts > 0,
                    ),
                ),
            )
            ModeReportSection(sessions)

            SectionHeader(stringResource(R.string.rules_apps), SECTION_PADDING)
            // Checking for an empty list here also protects AppUsageList, whose maxOf call throws
            // on an empty list.
            if (selected.apps.isEmpty()) {
                EmptyState(stringResource(R.string.reports_no_usage), icon = Glyph.BARS)
            } else {
                AppUsageList(selected.apps)
            }

            // مساحة تحت المحتوى كي لا يغطيه شريط التنقل.
            Spacer(Modifier.height(Spacing.sm + navBarClearance()))
        }
    }
}

@Composable
private fun AppUsageList(apps: List<ReportApp>) {
    // The busiest app sets the scale. For example, with a maximum of 90 minutes, an app at 30
    // minutes gets a share of about 0.33. Coercing the maximum to at least 1 prevents a zero
    // divisor when every app has 0 minutes, so every share is then 0.
    val maxMinutes = apps.maxOf { it.minutes }.coerceAtLeast(1)
    Column(Modifier.fillMaxWidth().obtalioCard()) {
        apps.forEachIndexed { index, app ->
            if (index > 0) InsetDivider(startInset = USAGE_DIVIDER_INSET)
            AppUsageRow(app, app.minutes.toFloat() / maxMinutes)
        }
    }
}

// الفاصل يبدأ بعد الأيقونة ليصطف مع نص الصف.
private val USAGE_DIVIDER_INSET = Spacing.rowPaddingHorizontal + APP_ICON_SIZE + Spacing.sm
/**
 * This minimum width keeps the minutes column the same width in every row, so the bars line up
 * even when the numbers differ in length.
 */
private val MINUTES_MIN_WIDTH = 56.dp
private val SPAN_PILL_VERTICAL = 6.dp
private val CHART_HEIGHT = 140.dp
/**
 * This one padding modifier is shared by every SectionHeader, so all sections get the same
 * spacing.
 */
private val SECTION_PADDING = Modifier.padding(top = Spacing.xl, bottom = Spacing.sm)

/**
 * Each bar height is the day's total divided by peakMinutes. For example, 45 minutes against a
 * peak of 180 gives 0.25. A peak of zero or less gives 0, which avoids a float division by zero.
 * The function is composable only because it calls stringResource to build the third argument,
 * which combines the day name, the screen-time label and the formatted duration.
 */
@Composable
private fun weekBar(day: ReportDay, peakMinutes: Int) = WeekBar(
    day.dayName,
    if (peakMinutes <= 0) 0f else day.totalMinutes.toFloat() / peakMinutes,
    "${day.dayName}, ${stringResource(R.string.stats_screen_time)} ${UiFormats.hoursMinutes(day.totalMinutes)}",
)

@Composable
private fun AppUsageRow(app: ReportApp, share: Float) {
    // The share passed in is already normalized against the busiest app, and it drives the
    // UsageBar width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            // الصف عنصر واحد للوصول: اسم التطبيق وكميته نطقاً لا متجاورين فقط.
            .semantics(mergeDescendants = true) {}
            .padding(horizontal = Spacing.rowPaddingHorizontal, vertical = Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon(app.packageName, app.iconPng)
        // The weight gives the label column all space left over after the icon and the minutes
        // column, so long labels are cut off with an ellipsis on one line.
        Column(Modifier.weight(1f)) {
            Text(app.label, style = ObtalioTheme.textStyles.rowTitle, color = MaterialTheme.colorScheme.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(Spacing.xs))
            UsageBar(share, ObtalioTheme.colors.accent)
        }
        Column(Modifier.widthIn(min = MINUTES_MIN_WIDTH), horizontalAlignment = Alignment.End) {
            Text(stringResource(R.string.unit_minutes_short, UiFormats.number(app.minutes)), style = MaterialTheme.typography.labelMedium.merge(numericStyle), color = ObtalioTheme.colors.textSoft)
            // The attempts tag appears only when the count is positive. The plural form is picked
            // from app.attempts, and the same count is passed as plain toString text rather than
            // through UiFormats.
            if (app.attempts > 0) {
                Spacer(Modifier.height(Spacing.xxs))
                Tag(pluralStringResource(R.plurals.reports_attempts, app.attempts, app.attempts.toString()), ObtalioTheme.colors.danger)
            }
        }
    }
}
// شارة نصية بإطار رفيع.
@Composable
internal fun SpanPill(text: String) = Text(
    text,
    style = MaterialTheme.typography.labelMedium,
    color = ObtalioTheme.colors.textSoft,
    maxLines = 1,
    modifier = Modifier
        .clip(Shapes.pill)
        .border(Border.hairline, ObtalioTheme.colors.line, Shapes.pill)
        .padding(horizontal = Spacing.md, vertical = SPAN_PILL_VERTICAL),
)
