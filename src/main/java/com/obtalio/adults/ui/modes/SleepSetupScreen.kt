/*
 * Renders the screen for editing the nightly sleep window and saving it through
 * ModesViewModel.saveSleep. The start, end and enabled values are kept as local state, seeded from
 * the view model's state, and the time picker dialog writes its result back into start or end.
 * windowLength checks every edit, and an invalid window disables both save paths. A disabled
 * window is saved straight away. An enabled one only goes through once CommitDialog confirms. Both
 * paths save with the current app list from the view model and then call onBack.
 */
package com.obtalio.adults.ui.modes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obtalio.adults.R
import com.obtalio.adults.ui.UiFormats
import com.obtalio.adults.ui.components.CommitDialog
import com.obtalio.adults.ui.components.CommitRequest
import com.obtalio.adults.ui.components.TileStack
import com.obtalio.core.design.IconSize
import com.obtalio.core.design.Spacing
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.components.GhostButton
import com.obtalio.core.design.components.GlyphIcon
import com.obtalio.core.design.components.Glyph
import com.obtalio.core.design.components.GroupedList
import com.obtalio.core.design.components.GroupedRow
import com.obtalio.core.design.components.PrimaryButton
import com.obtalio.core.design.components.ObtalioCard
import com.obtalio.core.design.components.ObtalioDialog
import com.obtalio.core.design.components.ObtalioSwitch
import com.obtalio.core.design.components.ObtalioTopBar
import com.obtalio.core.design.components.TextAction
import com.obtalio.core.design.components.TimeOfDayPicker
import com.obtalio.core.design.components.GlyphBadge
import com.obtalio.core.design.components.Tag

/**
 * All times on this screen are minutes past midnight, from 0 to 1439, matching what
 * UiFormats.minuteOfDay is given.
 */
private const val DEFAULT_START_MIN = 1_380 // 23:00
private const val DEFAULT_END_MIN = 360 // 06:00
/**
 * This is an inclusive cap: a window of exactly 720 minutes passes, and only a longer one is
 * flagged.
 */
private const val MAX_SLEEP_WINDOW_MINUTES = 720
private const val MINUTES_PER_DAY = 24 * 60
private const val MINUTES_PER_HOUR = 60
private const val STACK_MAX = 4
private val HERO_PLATE = 56.dp

/**
 * Sets up the nightly sleep window: its start and end times, the apps allowed
 * during it, and whether it is enabled. Enabling it goes through a commit dialog;
 * while the window is active nothing can be edited.
 */
@Composable
fun SleepSetupScreen(
    onBack: () -> Unit,
    onEditApps: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: ModesViewModel = hiltViewModel(),
) {
    val ui by viewModel.state.collectAsStateWithLifecycle()
    // Keying remember on the stored value throws away any local edit and reseeds whenever the view
    // model publishes a new start. A null stored value falls back to the default.
    var start by remember(ui.sleepStartMin) { mutableStateOf(ui.sleepStartMin ?: DEFAULT_START_MIN) }
    var end by remember(ui.sleepEndMin) { mutableStateOf(ui.sleepEndMin ?: DEFAULT_END_MIN) }
    // The same keying applies here, so a change to the stored enabled flag resets the switch even
    // if the user has not saved.
    var enabled by remember(ui.sleepEnabled) { mutableStateOf(ui.sleepEnabled) }
    // Chooses which time the picker edits. NONE keeps the picker dialog out of composition
    // entirely.
    var editing by remember { mutableStateOf(TimeTarget.NONE) }
    // Set only by the commit button and cleared by either CommitDialog callback.
    var committing by remember { mutableStateOf(false) }

    // While the window is active, the time rows, the apps row, the switch and both save buttons
    // all lose their handlers or are disabled.
    val locked = ui.sleepActive
    // The warning is resolved here because stringResource is composable, and the button and commit
    // lambdas that pass it to saveSleep are not.
    val warning = stringResource(R.string.sleep_no_stop_inside)

    // A window longer than the cap, or of zero length, can't be saved.
    val windowLen = windowLength(start, end)
    // For example, start 1380 and end 360 give floorMod(-1020, 1440) = 420, which is valid. Start
    // 1200 and end 600 give 840, which is too long. Equal start and end give 0, which is rejected
    // as empty.
    val showTooLong = windowLen > MAX_SLEEP_WINDOW_MINUTES || windowLen == 0

    // Start and end as clock labels, shared by the hero, the rows and the commit line.
    val startLabel = UiFormats.minuteOfDay(start)
    val endLabel = UiFormats.minuteOfDay(end)

    Column(modifier = modifier.fillMaxSize()) {
        ObtalioTopBar(title = stringResource(R.string.mode_sleep), onBack = onBack)
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = Spacing.gutter)
                    .navigationBarsPadding()
                    .padding(bottom = Spacing.xl),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            // The end-time tag is asked for only while locked, and only if the state carries
            // sleepEndsAtMs. It is formatted in ui.zone.
            WindowHero(
                windowText = stringResource(R.string.sleep_window, startLabel, endLabel),
                endsAtText =
                    if (locked) {
                        ui.sleepEndsAtMs?.let { stringResource(R.string.sleep_active_until, UiFormats.clock(it, ui.zone)) }
                    } else {
                        null
                    },
            )
            GroupedList(
                listOf(
                    {
                        GroupedRow(
                            label = stringResource(R.string.sleep_from),
                            glyph = Glyph.CLOCK,
                            value = startLabel,
                            onClick = if (locked) null else ({ editing = TimeTarget.START }),
                        )
                    },
                    {
                        GroupedRow(
                            label = stringResource(R.string.sleep_to),
                            glyph = Glyph.CLOCK,
                            value = endLabel,
                            onClick = if (locked) null else ({ editing = TimeTarget.END }),
                        )
                    },
                ),
            )
            if (showTooLong) {
                Text(
                    text = stringResource(R.string.sleep_window_too_long),
                    style = MaterialTheme.typography.bodySmall,
                    color = ObtalioTheme.colors.danger,
                )
            }
            GroupedList(
                listOf(
                    {
                        GroupedRow(
                            label = stringResource(R.string.sleep_allowed_during_sleep),
                            glyph = Glyph.APP,
                            onClick = if (locked) null else onEditApps,
                            trailing =
                                {
                                    TileStack(apps = ui.sleepApps, max = STACK_MAX)
                                },
                        )
                    },
                    {
                        GroupedRow(
                            label = stringResource(R.string.sleep_enable),
                            glyph = Glyph.MOON,
                            trailing = {
                                ObtalioSwitch(
                                    checked = enabled,
                                    onCheckedChange = { enabled = it },
                                    enabled = !locked,
                                )
                            },
                        )
                    },
                ),
            )
            // Warns that the window can't be stopped from inside it.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
            ) {
                // This row is shown whether or not the window is enabled, and the same text is
                // passed to saveSleep and CommitDialog.
                GlyphIcon(Glyph.ALERT, tint = ObtalioTheme.colors.warning, size = IconSize.small)
                Text(
                    text = stringResource(R.string.sleep_no_stop_inside),
                    style = MaterialTheme.typography.bodySmall,
                    color = ObtalioTheme.colors.warning,
                )
            }
            // Enabled windows are committed through the dialog; disabled ones are saved
            // directly. Both are blocked while active or when the length is invalid.
            val canEdit = !locked && !showTooLong
            // An enabled window can only be saved through the commit dialog below, so this branch
            // never calls saveSleep itself.
            if (enabled) {
                PrimaryButton(
                    label = stringResource(com.obtalio.core.design.R.string.commit_commit),
                    onClick = { committing = true },
                    enabled = canEdit,
                    icon = Glyph.LOCK,
                )
            } else {
                GhostButton(
                    text = stringResource(R.string.common_save),
                    onClick = {
                        viewModel.saveSleep(false, start, end, ui.sleepApps.map { it.packageName }.toSet(), warning)
                        onBack()
                    },
                    enabled = canEdit,
                )
            }
        }
    }

    if (editing != TimeTarget.NONE) {
        // The current target is copied so the initial value and the branch taken in onConfirm
        // refer to the same field, even though onConfirm resets editing.
        val target = editing
        TimePickerDialog(
            initialMinuteOfDay = if (target == TimeTarget.START) start else end,
            onDismiss = { editing = TimeTarget.NONE },
            onConfirm = { minutes ->
                if (target == TimeTarget.START) {
                    start = minutes
                } else {
                    end = minutes
                }
                editing = TimeTarget.NONE
            },
        )
    }

    // On commit, the dialog flag is cleared before saving and leaving. On dismiss, it is only
    // cleared, leaving the edits in place for another try.
    if (committing) {
        CommitDialog(
            request =
                CommitRequest(
                    target = null,
                    consequence = stringResource(R.string.sleep_commit_line, startLabel, endLabel),
                    dateTimeLock = stringResource(R.string.commit_date_time_locked_sleep),
                    warning = stringResource(R.string.sleep_no_stop_inside),
                ),
            onCommit = {
                committing = false
                viewModel.saveSleep(true, start, end, ui.sleepApps.map { it.packageName }.toSet(), warning)
                onBack()
            },
            onDismiss = { committing = false },
        )
    }
}

/**
 * Hero card with a moon plate, the window range and, while the window is
 * active, a tag telling when it ends.
 */
@Composable
private fun WindowHero(
    windowText: String,
    endsAtText: String?,
) {
    ObtalioCard {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            // Raised surface in the dark theme, accent tint in the light one.
            GlyphBadge(
                glyph = Glyph.MOON,
                size = HERO_PLATE,
                containerColor =
                    if (ObtalioTheme.colors.dark) {
                        MaterialTheme.colorScheme.surfaceContainerHigh
                    } else {
                        ObtalioTheme.colors.accentTint
                    },
            )
            Text(
                text = windowText,
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
            )
            // This is non-null only when the screen is locked and an end time is known. Otherwise
            // the card shows just the plate and the range.
            if (endsAtText != null) {
                Tag(
                    text = endsAtText,
                    color = ObtalioTheme.colors.accent,
                    glyph = Glyph.MOON,
                )
            }
        }
    }
}

/** A minimal time-of-day picker over the shared [TimeOfDayPicker] wheel. */
@Composable
fun TimePickerDialog(
    initialMinuteOfDay: Int,
    onDismiss: () -> Unit,
    onConfirm: (Int) -> Unit,
) {
    // Because remember has no key, initialMinuteOfDay is read only when the dialog enters
    // composition. SleepSetupScreen removes the dialog whenever editing returns to NONE, so each
    // opening starts from the current start or end.
    var minutes by remember { mutableIntStateOf(initialMinuteOfDay) }
    // Done reports the wheel's current value. Cancel and outside dismissal both call onDismiss, so
    // the wheel's value is discarded.
    ObtalioDialog(
        onDismiss = onDismiss,
        confirmButton = {
            TextAction(
                label = stringResource(R.string.common_done),
                onClick = { onConfirm(minutes) },
                color = ObtalioTheme.colors.accent,
            )
        },
        dismissButton = {
            TextAction(
                label = stringResource(R.string.common_cancel),
                onClick = onDismiss,
            )
        },
        text = {
            TimeOfDayPicker(
                minuteOfDay = minutes,
                onMinuteOfDayChanged = { minutes = it },
                formatMinute = UiFormats::minuteOfDay,
            )
        },
    )
}

/** The sleep window's length in minutes, wrapping past midnight. */
private fun windowLength(
    startMin: Int,
    endMin: Int,
): Int =
    Math.floorMod(endMin - startMin, MINUTES_PER_DAY)
