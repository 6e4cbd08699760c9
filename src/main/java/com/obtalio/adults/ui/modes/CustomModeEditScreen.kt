/*
 * Edits one custom mode: it finds the mode matching clientId in the ModesViewModel state, copies
 * its fields into local Compose state, and hands the edited values to saveCustomMode or
 * deleteCustomMode before calling onDone. The form is one scrolling grid: name, glyph, a
 * DURATION/WINDOW switch, then a minutes picker or window bounds with a commit term, then the
 * searchable app list. Every local field is read by save(), so the sections only write state and
 * never call the view model themselves. A windowed save first opens CommitDialog. An unwindowed
 * save skips it. Save is enabled only for a non-blank name, positive minutes, no lock and, when
 * windowed, bounds that SnapshotWindows.storableModeWindow accepts.
 */
package com.obtalio.adults.ui.modes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.obtalio.adults.R
import com.obtalio.adults.sync.SnapshotWindows
import com.obtalio.adults.ui.UiFormats
import com.obtalio.adults.ui.components.CommitDialog
import com.obtalio.adults.ui.components.CommitRequest
import com.obtalio.adults.ui.model.AppUi
import com.obtalio.adults.ui.rules.BlockHours
import com.obtalio.adults.ui.rules.WindowedTerm
import com.obtalio.core.design.Spacing
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.components.Glyph
import com.obtalio.core.design.components.MODE_GLYPHS
import com.obtalio.core.design.components.PrimaryButton
import com.obtalio.core.design.components.ObtalioDialog
import com.obtalio.core.design.components.ObtalioSearchField
import com.obtalio.core.design.components.ObtalioTextField
import com.obtalio.core.design.components.ObtalioTopBar
import com.obtalio.core.design.components.TextAction
import com.obtalio.core.design.components.ModeGlyphPicker
import com.obtalio.core.design.components.TwoWaySegment
import com.obtalio.core.design.components.AppIcon
import com.obtalio.core.design.components.ChoiceChips
import com.obtalio.core.design.components.DaysPicker
import com.obtalio.core.design.components.MinutesPicker
import com.obtalio.core.design.components.GroupedList
import com.obtalio.core.design.components.GroupedRow
import com.obtalio.core.engine.spi.EngineHooks

import java.util.UUID

/** Create/edit a custom mode: name, glyph, DURATION/WINDOW target, then either a duration picker
 *  or a FROM/TO window with an optional commit term, followed by the allowed-apps picker.
 *  [clientId] null = create. */
@Composable
fun CustomModeEditScreen(
    clientId: String?,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: ModesViewModel = hiltViewModel(),
) {
    // Lifecycle-aware collection, so the screen recomposes on each state emission while it is
    // started.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Null when no custom mode in the current state has this clientId, which is also the case
    // before the state has delivered the mode being edited.
    val ui = state.customModes.firstOrNull { it.clientId == clientId }

    // Resolved here because stringResource is composable and cannot be called inside the click
    // lambdas that pass these messages to the view model.
    val termLockedToast = stringResource(R.string.factor_locked_toast)
    val noStopInsideLabel = stringResource(R.string.sleep_no_stop_inside)
    val runningLabel = stringResource(R.string.mode_custom_running)

    // Keyed on clientId, so a new mode gets one UUID per screen instance, and repeated saves or a
    // later delete all use the same id.
    val editId = remember(clientId) { clientId ?: UUID.randomUUID().toString() }
    // Every field keyed on ui?.clientId is re-seeded when the mode first arrives, because the key
    // changes from null to its id.
    var name by remember(ui?.clientId) { mutableStateOf(ui?.name.orEmpty()) }
    var icon by remember(ui?.clientId) { mutableStateOf(ui?.icon ?: MODE_GLYPHS.first().first) }
    var minutes by remember(ui?.clientId) { mutableIntStateOf(ui?.durationMin ?: DEFAULT_NEW_MODE_MIN) }
    var selected by remember(ui?.clientId) { mutableStateOf(ui?.packages?.toSet().orEmpty()) }
    var search by remember { mutableStateOf("") }
    var confirmDelete by remember { mutableStateOf(false) }
    // True for a new mode, so hydration never runs. False for an existing one until the effect
    // below copies its values.
    var loaded by remember(ui?.clientId) { mutableStateOf(ui == null) }

    // Timed target: a daily window, seeded from `ui`; otherwise the duration target is used.
    var timed by remember(ui?.clientId) { mutableStateOf(ui?.hasWindow == true) }
    // Falls back to 9:00–17:00 when the mode has no window bounds.
    var startMin by remember(ui?.clientId) { mutableIntStateOf(ui?.windowStartMin ?: DEFAULT_WINDOW_START_MIN) }
    var endMin by remember(ui?.clientId) { mutableIntStateOf(ui?.windowEndMin ?: DEFAULT_WINDOW_END_MIN) }
    // Null means no time picker is open. True edits the start bound and false edits the end bound.
    var pickingStart by remember { mutableStateOf<Boolean?>(null) }
    var commitPending by remember { mutableStateOf(false) }

    // Derived on each recomposition from the view model state, never from local edits.
    val windowActive = ui?.windowActive == true
    // A running commit term or an active window locks the target.
    val termLocked = ui?.termLocked == true
    // Disables the target switch, window rows, save and delete. It also replaces the commit chips
    // with the stored lock-until date.
    val commitLocked = windowActive || termLocked

    // Commit term: optional, or locked until a date counted in whole days.
    var untilMode by remember(ui?.clientId) { mutableStateOf(false) }
    // Not seeded from ui, so each visit starts in optional mode with 30 days.
    var daysCommitted by remember(ui?.clientId) { mutableIntStateOf(DEFAULT_COMMIT_DAYS) }
    // Recomputed on every recomposition while until mode is on, so the preview follows the days
    // picker and the window bounds. It is empty otherwise.
    val lockedUntilText = if (timed && untilMode) {
        val hours = BlockHours(startMin, endMin)
        // The term length is passed in seconds. For example, 30 days × 86,400 gives 2,592,000,
        // computed as Long because SECONDS_PER_DAY is Long.
        val ends = WindowedTerm.endsAtMs(EngineHooks.nowMs(), daysCommitted * SECONDS_PER_DAY, hours, state.zone)
        UiFormats.dateTime(ends, state.zone)
    } else {
        ""
    }

    // Hydrate once when an existing mode arrives.
    LaunchedEffect(ui?.clientId) {
        // Runs only when the key changes. The loaded flag keeps an existing mode's values from
        // being copied over local edits a second time.
        if (ui != null && !loaded) {
            name = ui.name
            icon = ui.icon
            minutes = ui.durationMin
            selected = ui.packages.toSet()
            timed = ui.hasWindow
            startMin = ui.windowStartMin ?: DEFAULT_WINDOW_START_MIN
            endMin = ui.windowEndMin ?: DEFAULT_WINDOW_END_MIN
            loaded = true
        }
    }

    // Sorted by label for a stable, scannable list; search filters within that label order.
    val unknown = stringResource(R.string.app_unknown)
    val allApps = state.allApps
    // Recomputed only when the app list, the query or the fallback label changes, not on every
    // keystroke elsewhere in the form.
    val filtered = remember(allApps, search, unknown) {
        // Copies each app with its shown name as label, so sorting, filtering and AppLabel all use
        // the same text, including the unknown fallback. Sorting uses plain String order, which is
        // case-sensitive.
        val labelled = allApps
            .map { it.copy(label = it.shownName(unknown)) }
            .sortedBy { it.label }
        val q = search.trim()
        // The trimmed query matches case-insensitively anywhere in the label. For example, "  mail
        // " finds "Email". A blank query keeps the whole sorted list.
        if (q.isEmpty()) labelled else labelled.filter { it.label.contains(q, ignoreCase = true) }
    }

    // Window bounds and commitDays are sent only for a timed mode, and commitDays only in until
    // mode. Minutes are always sent, so a windowed mode keeps its last duration.
    fun save() {
        viewModel.saveCustomMode(
            clientId = editId,
            name = name.trim(),
            icon = icon,
            durationMin = minutes,
            packages = selected.toList(),
            windowStartMin = if (timed) startMin else null,
            windowEndMin = if (timed) endMin else null,
            noStopInsideLabel,
            commitDays = if (timed && untilMode) daysCommitted else null,
            lockedMessage = termLockedToast,
        )
        // Leaves the screen right after handing off the save, without waiting for the view model
        // to accept or reject it.
        onDone()
    }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A null ui shows the "new" title even when a clientId was given but the mode has not yet
        // arrived.
        ObtalioTopBar(
            title = stringResource(if (ui == null) R.string.mode_custom_new else R.string.mode_custom_title),
            onBack = onDone,
        )
        // Every form section goes through header and spans all GRID_COLUMNS columns.
        LazyVerticalGrid(
            columns = GridCells.Fixed(GRID_COLUMNS),
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = Spacing.gutter),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            // ── Name ──
            header {
                // Each change is cut to MAX_NAME characters. A 30-character paste keeps only its
                // first 24.
                ObtalioTextField(
                    value = name,
                    onValueChange = { name = it.take(MAX_NAME) },
                    placeholder = stringResource(R.string.mode_custom_name),
                )
            }
            // ── Glyphs ──
            header { CaptionLabel(stringResource(R.string.mode_custom_icon)) }
            header {
                ModeGlyphPicker(selected = icon, onSelected = { icon = it })
            }
            // ── DURATION | WINDOW — the custom mode's target ──
            header {
                // endSelected is the timed flag, so choosing WINDOW switches the branch below. The
                // switch is frozen while the target is locked.
                TwoWaySegment(
                    startLabel = stringResource(R.string.mode_custom_duration),
                    endLabel = stringResource(R.string.time_window),
                    endSelected = timed,
                    onSelect = { timed = it },
                    enabled = !commitLocked,
                )
            }
            if (timed) {
                // Window bounds; read-only while locked.
                header {
                    GroupedList(
                        listOf<@Composable () -> Unit>(
                            {
                                // Passing null for onClick while locked leaves the row
                                // display-only. Otherwise the click opens the time picker for this
                                // bound.
                                GroupedRow(
                                    label = stringResource(R.string.sleep_from),
                                    glyph = Glyph.CLOCK,
                                    value = UiFormats.minuteOfDay(startMin),
                                    onClick = if (commitLocked) null else { { pickingStart = true } },
                                )
                            },
                            {
                                GroupedRow(
                                    label = stringResource(R.string.sleep_to),
                                    glyph = Glyph.CLOCK,
                                    value = UiFormats.minuteOfDay(endMin),
                                    onClick = if (commitLocked) null else { { pickingStart = false } },
                                )
                            },
                        ),
                    )
                }
                // Hidden while a commit term is running, though it still shows while only the
                // window is active.
                if (!termLocked) {
                    header {
                        CaptionLabel(
                            text = stringResource(R.string.sleep_no_stop_inside),
                            modifier = Modifier.padding(horizontal = Spacing.lg),
                        )
                    }
                }
                header { Spacer(Modifier.height(Spacing.xs)) }
                // Shows the stored lockedUntilMs from the view model, not the local preview. An
                // empty date is used when the mode has none.
                if (commitLocked) {
                    header {
                        Text(
                            stringResource(
                                R.string.commit_locked_until,
                                ui?.lockedUntilMs?.let { UiFormats.dateTime(it, state.zone) }.orEmpty(),
                            ),
                            color = ObtalioTheme.colors.warning,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                } else {
                    // COMMIT — optional "until" chip + live lock-until.
                    header { CaptionLabel(stringResource(R.string.commit_title)) }
                    header {
                        // Index 0 is optional and index 1 is until, matching the order of the
                        // options list.
                        ChoiceChips(
                            options = listOf(
                                stringResource(R.string.commit_optional),
                                stringResource(R.string.commit_until),
                            ),
                            selected = if (untilMode) 1 else 0,
                            onSelect = { untilMode = it == 1 },
                            enabled = !commitLocked,
                        )
                    }
                    // The days picker and the live lock-until preview appear only in until mode.
                    if (untilMode) {
                        header {
                            DaysPicker(
                                value = daysCommitted,
                                onValueChange = { daysCommitted = it },
                            )
                        }
                        header {
                            Text(
                                stringResource(R.string.commit_locked_until, lockedUntilText),
                                color = ObtalioTheme.colors.accent,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
            } else {
                // ── Duration: live counter + the preset chip row beneath it ──
                header {
                    // The counter and presets edit the same minutes value that save() sends.
                    MinutesPicker(
                        minutes = minutes,
                        onMinutesChange = { minutes = it },
                        presets = STUDY_CHIPS,
                    )
                }
            }
            // ── Allowed apps ──
            header { CaptionLabel(stringResource(R.string.mode_custom_apps)) }
            header {
                ObtalioSearchField(
                    query = search,
                    onQueryChange = { search = it },
                    placeholder = stringResource(R.string.picker_search),
                )
            }
            // Keyed by package name so rows keep their identity as the filter changes. Lazy grids
            // require these keys to be unique.
            items(
                filtered,
                key = { it.packageName },
            ) { app ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AppIcon(app.packageName, app.iconPng, size = 32.dp)
                    AppLabel(
                        app = app,
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = Spacing.md),
                    )
                    // Checked state comes from the selected set, not from the filtered list, so
                    // selections survive a search that hides them.
                    Checkbox(
                        checked = app.packageName in selected,
                        onCheckedChange = { checked ->
                            selected = if (checked) {
                                // A new immutable set is assigned, which the state holder sees as
                                // a change and recomposes. Adding a package already present leaves
                                // the set as it was.
                                selected + app.packageName
                            } else {
                                selected - app.packageName
                            }
                        },
                    )
                }
            }
        }

        // Bottom action bar, pinned outside the scrolling grid so save/delete stay reachable.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = Spacing.gutter, vertical = Spacing.sm),
            verticalArrangement = Arrangement.spacedBy(Spacing.xs),
        ) {
            // A windowed save goes through the commit dialog first.
            PrimaryButton(
                label = if (timed) stringResource(com.obtalio.core.design.R.string.commit_commit) else stringResource(R.string.common_save),
                onClick = { if (timed) commitPending = true else save() },
                enabled = name.isNotBlank() &&
                    minutes > 0 &&
                    !commitLocked &&
                    (!timed || SnapshotWindows.storableModeWindow(startMin, endMin) != null),
                icon = if (timed) Glyph.LOCK else null,
            )
            // Delete is offered only for an existing mode that is not locked.
            if (ui != null && !commitLocked) {
                TextAction(
                    label = stringResource(R.string.mode_custom_delete),
                    onClick = { confirmDelete = true },
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = ObtalioTheme.colors.danger,
                )
            }
        }
    }

    // Confirming closes the dialog, asks the view model to delete with the three messages it may
    // report, then leaves the screen.
    if (confirmDelete) {
        ObtalioDialog(
            onDismiss = { confirmDelete = false },
            confirmButton = {
                TextAction(
                    label = stringResource(R.string.mode_custom_delete),
                    onClick = {
                        confirmDelete = false
                        viewModel.deleteCustomMode(
                            clientId = editId,
                            runningMessage = runningLabel,
                            windowMessage = noStopInsideLabel,
                            lockedMessage = termLockedToast,
                        )
                        onDone()
                    },
                    color = ObtalioTheme.colors.danger,
                )
            },
            dismissButton = {
                TextAction(
                    label = stringResource(R.string.common_cancel),
                    onClick = { confirmDelete = false },
                )
            },
            title = { Text(stringResource(R.string.mode_custom_delete)) },
            text = { Text(stringResource(R.string.mode_custom_delete_confirm)) },
        )
    }

    // Time picker for the start or end bound of the window.
    pickingStart?.let { isStart ->
        TimePickerDialog(
            initialMinuteOfDay = if (isStart) startMin else endMin,
            onDismiss = { pickingStart = null },
            onConfirm = { if (isStart) startMin = it else endMin = it; pickingStart = null },
        )
    }

    // Commit confirmation for a windowed mode, with the lock-until line when committing until a date.
    if (commitPending) {
        // Opened only by the windowed save button. Commit runs the same save() as an unwindowed
        // save.
        CommitDialog(
            request = CommitRequest(
                null,
                buildString {
                    // The first body line shows the window as formatted start and end times.
                    append(stringResource(R.string.sleep_commit_line, UiFormats.minuteOfDay(startMin), UiFormats.minuteOfDay(endMin)))
                    // The lock-until line is added only in until mode, reusing the preview text
                    // computed above.
                    if (timed && untilMode) append("\n").append(stringResource(R.string.commit_locked_until, lockedUntilText))
                },
                stringResource(R.string.commit_date_time_locked_window),
                noStopInsideLabel,
            ),
            onCommit = {
                commitPending = false
                save()
            },
            onDismiss = { commitPending = false },
        )
    }
}

/** A caption over a group of fields. */
@Composable
private fun CaptionLabel(text: String, modifier: Modifier = Modifier) {
    // Used for section captions and the no-stop note, in the theme caption style and a muted
    // color.
    Text(text, modifier, style = ObtalioTheme.textStyles.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** An app's shown name, on one line. */
@Composable
private fun AppLabel(app: AppUi, modifier: Modifier = Modifier) {
    // Long app names are cut to one line with an ellipsis, so rows keep the same height.
    Text(app.label, modifier, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** A grid item spanning the full row. */
private fun LazyGridScope.header(content: @Composable () -> Unit) {
    // maxLineSpan makes the item take every column of its row, whatever GRID_COLUMNS is.
    item(span = { GridItemSpan(maxLineSpan) }) { content() }
}

private const val GRID_COLUMNS = 4
/**
 * Upper bound on name length, applied in the text field's onValueChange.
 */
private const val MAX_NAME = 24

/** Default window bounds, in minutes of the day. */
private const val DEFAULT_WINDOW_START_MIN = 9 * 60  // 9:00 AM
/**
 * Minutes of the day: 17 × 60 = 1020, and the start default is 9 × 60 = 540.
 */
private const val DEFAULT_WINDOW_END_MIN = 17 * 60   // 5:00 PM

/** Default number of days for an "until" commit term. */
private const val DEFAULT_COMMIT_DAYS = 30
/**
 * Long, so daysCommitted × SECONDS_PER_DAY is computed in Long arithmetic.
 */
private const val SECONDS_PER_DAY = 86_400L

/** Default duration for a new mode, in minutes. */
private const val DEFAULT_NEW_MODE_MIN = 30
