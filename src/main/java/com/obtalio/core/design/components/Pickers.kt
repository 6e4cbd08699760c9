/*
 * Number pickers built from chips and minus/plus steppers. Each composable shows the value it is
 * given and reports a new one through its callback, so the caller owns the value and must feed it
 * back for the display to change. The step functions compute every new value: durations and day
 * counts are clamped to a range, while a time of day wraps around midnight. MinutesPicker keeps
 * one piece of local state, whether the custom stepper is showing.
 */
package com.obtalio.core.design.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.R
import com.obtalio.core.design.Spacing
import com.obtalio.core.design.numericStyle

/**
 * A duration in minutes: one chip per preset, and "other" for a stepper in
 * [MINUTES_STEP]-minute steps between [MIN_MINUTES] and [MAX_MINUTES].
 */
@Composable
fun MinutesPicker(
    minutes: Int,
    onMinutesChange: (Int) -> Unit,
    presets: List<Int>,
) {
    // Seeded only on first composition, so a value outside the presets opens in "other" mode.
    // Later changes to minutes from outside do not re-evaluate it.
    var other by remember { mutableStateOf(minutes !in presets) }
    val unit = stringResource(R.string.picker_minutes)
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Spacing.xs), verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
            presets.forEach { preset ->
                Pill(stringResource(R.string.study_minutes_chip, preset.toString()), !other && minutes == preset) {
                    other = false
                    onMinutesChange(preset)
                }
            }
            // Choosing "other" only reveals the stepper; the minutes keep their value until a step
            // is made.
            Pill(stringResource(R.string.study_other), other) { other = true }
        }
        if (other) {
            Stepper(
                value = durationLabel(minutes),
                less = stringResource(R.string.picker_step_less, unit),
                more = stringResource(R.string.picker_step_more, unit),
                onLess = { onMinutesChange(stepMinutes(minutes, -MINUTES_STEP)) },
                onMore = { onMinutesChange(stepMinutes(minutes, MINUTES_STEP)) },
            )
        }
    }
}

/** A whole number of days between 1 and [MAX_DAYS], one day a step. */
@Composable
fun DaysPicker(
    value: Int,
    onValueChange: (Int) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
        Text(stringResource(R.string.picker_days), style = MaterialTheme.typography.labelLarge, color = ObtalioTheme.colors.textSoft)
        // The day count goes through the plural resource so one day and several days read
        // correctly. At 1 a minus step stays at 1, and at 365 a plus step stays at 365.
        Stepper(
            value = pluralStringResource(R.plurals.picker_days_count, value, value.toString()),
            less = stringResource(R.string.picker_days_fewer),
            more = stringResource(R.string.picker_days_more),
            onLess = { onValueChange(stepDays(value, -1)) },
            onMore = { onValueChange(stepDays(value, 1)) },
        )
    }
}

/**
 * A time of day in minutes after midnight, shown by [formatMinute]; hours and minutes step on
 * their own and wrap around midnight.
 */
@Composable
fun TimeOfDayPicker(
    minuteOfDay: Int,
    onMinuteOfDayChanged: (Int) -> Unit,
    formatMinute: (Int) -> String,
) {
    val hours = stringResource(R.string.picker_hours)
    val minutes = stringResource(R.string.picker_minutes)
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
        Text(formatMinute(minuteOfDay), style = MaterialTheme.typography.displaySmall.merge(numericStyle))
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.xl)) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(stringResource(R.string.picker_hour), style = MaterialTheme.typography.labelLarge, color = ObtalioTheme.colors.textSoft)
                Row {
                    // The hour and minute buttons both move the same minute-of-day value, so a
                    // minute step past :55 carries into the hour: 655 (10:55) + 5 = 660 (11:00).
                    CircleIconButton(Glyph.MINUS, stringResource(R.string.picker_step_less, hours), { onMinuteOfDayChanged(stepMinuteOfDay(minuteOfDay, -MINUTES_PER_HOUR)) })
                    CircleIconButton(Glyph.PLUS, stringResource(R.string.picker_step_more, hours), { onMinuteOfDayChanged(stepMinuteOfDay(minuteOfDay, MINUTES_PER_HOUR)) })
                }
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(stringResource(R.string.picker_minute), style = MaterialTheme.typography.labelLarge, color = ObtalioTheme.colors.textSoft)
                Row {
                    CircleIconButton(Glyph.MINUS, stringResource(R.string.picker_step_less, minutes), { onMinuteOfDayChanged(stepMinuteOfDay(minuteOfDay, -MINUTES_STEP)) })
                    CircleIconButton(Glyph.PLUS, stringResource(R.string.picker_step_more, minutes), { onMinuteOfDayChanged(stepMinuteOfDay(minuteOfDay, MINUTES_STEP)) })
                }
            }
        }
    }
}

/** [minutes] moved by [delta], kept between [MIN_MINUTES] and [MAX_MINUTES]. */
internal fun stepMinutes(minutes: Int, delta: Int): Int = (minutes + delta).coerceIn(MIN_MINUTES, MAX_MINUTES)

/** [days] moved by [delta], kept between 1 and [MAX_DAYS]. */
internal fun stepDays(days: Int, delta: Int): Int = (days + delta).coerceIn(1, MAX_DAYS)

/** [minuteOfDay] moved by [delta], wrapping around midnight. */
internal fun stepMinuteOfDay(minuteOfDay: Int, delta: Int): Int = Math.floorMod(minuteOfDay + delta, MINUTES_PER_DAY)

/** "1 h 30 min", "45 min" or "2 h". */
@Composable
private fun durationLabel(minutes: Int): String {
    // Integer division splits the total. 90 gives h = 1 and m = 30, so both parts are joined; 45
    // gives h = 0, so only minutes show; 120 gives m = 0, so only hours show.
    val h = minutes / MINUTES_PER_HOUR
    val m = minutes % MINUTES_PER_HOUR
    val hours = pluralStringResource(R.plurals.picker_hours_count, h, h.toString())
    val mins = pluralStringResource(R.plurals.picker_minutes_count, m, m.toString())
    return when {
        h == 0 -> mins
        m == 0 -> hours
        else -> stringResource(R.string.picker_duration_join, hours, mins)
    }
}

/** A value between a minus and a plus button, named [less] and [more]. */
@Composable
private fun Stepper(value: String, less: String, more: String, onLess: () -> Unit, onMore: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        CircleIconButton(Glyph.MINUS, less, onLess, color = ObtalioTheme.colors.accent)
        Text(
            value,
            style = MaterialTheme.typography.titleLarge.merge(numericStyle),
            textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(min = VALUE_MIN_WIDTH),
        )
        CircleIconButton(Glyph.PLUS, more, onMore, color = ObtalioTheme.colors.accent)
    }
}

/**
 * Durations run from 5 to 720 minutes, which is twelve hours, and day counts run from 1 to 365.
 */
internal const val MIN_MINUTES = 5
internal const val MAX_MINUTES = 12 * 60
internal const val MAX_DAYS = 365
private const val MINUTES_STEP = 5
private const val MINUTES_PER_HOUR = 60
/**
 * floorMod keeps the result between 0 and 1439 even for negative sums. At 00:10, minus an hour
 * gives floorMod(10 − 60, 1440) = 1390, which is 23:10; at 23:30, plus an hour gives 1470 mod 1440
 * = 30, which is 00:30.
 */
private const val MINUTES_PER_DAY = 24 * 60
private val VALUE_MIN_WIDTH = 96.dp
