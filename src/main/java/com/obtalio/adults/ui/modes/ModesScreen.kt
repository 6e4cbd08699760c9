/*
 * Renders the break-modes screen and its study or custom-mode setup sheets, driven by
 * ModesViewModel state and a set of navigation callbacks. ModesScreen collects state and toast
 * text, resolves refusal strings inside composition, and keeps two pieces of local state that
 * decide which setup sheet is shown. ModesContent draws the cards and sends taps back through
 * ModesActions. Those taps either navigate away or flip the local sheet state. StudySetupSheet
 * holds the chosen minutes and the commitment choice, and it calls back with (minutes, mandatory).
 * A mandatory start first goes through CommitDialog. progressOf and refusalsOf are small helpers
 * shared with the session card and the view model calls.
 */
package com.obtalio.adults.ui.modes

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obtalio.adults.R
import com.obtalio.adults.ui.UiFormats
import com.obtalio.adults.ui.components.CommitDialog
import com.obtalio.adults.ui.components.CommitRequest
import com.obtalio.adults.ui.components.CommitTarget
import com.obtalio.adults.ui.components.TileStack
import com.obtalio.adults.ui.lock.KioskClocks
import com.obtalio.adults.ui.model.AppUi
import com.obtalio.core.design.Border
import com.obtalio.core.design.IconSize
import com.obtalio.core.design.Motion
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.Shapes
import com.obtalio.core.design.Spacing
import com.obtalio.core.design.components.CircleIconButton
import com.obtalio.core.design.components.FieldLabel
import com.obtalio.core.design.components.GhostButton
import com.obtalio.core.design.components.Glyph
import com.obtalio.core.design.components.GlyphBadge
import com.obtalio.core.design.components.GlyphIcon
import com.obtalio.core.design.components.GroupedList
import com.obtalio.core.design.components.GroupedRow
import com.obtalio.core.design.components.InsetDivider
import com.obtalio.core.design.components.LiveSessionCard
import com.obtalio.core.design.components.MinutesPicker
import com.obtalio.core.design.components.NeutralTag
import com.obtalio.core.design.components.ObtalioCard
import com.obtalio.core.design.components.ObtalioSheet
import com.obtalio.core.design.components.ObtalioSwitch
import com.obtalio.core.design.components.ObtalioToastHost
import com.obtalio.core.design.components.PrimaryButton
import com.obtalio.core.design.components.ScreenTitle
import com.obtalio.core.design.components.Tag
import com.obtalio.core.design.components.TwoWaySegment
import com.obtalio.core.design.components.modeGlyph
import com.obtalio.core.design.components.navBarClearance
import com.obtalio.core.engine.model.SessionType

/**
 * Dash and gap lengths, in pixels, for the dashed outline of the add-mode card: 10 px drawn, then
 * 10 px skipped.
 */
private const val DASH = 10f
/**
 * Turns picked minutes into milliseconds for the projected end time, so 45 minutes becomes
 * 2,700,000 ms.
 */
private const val MILLIS_PER_MINUTE = 60_000L
private const val MINUTES_PER_HOUR = 60

/** Duration chips offered by the study and strict setups, in minutes. */
val STUDY_CHIPS = listOf(25, 45, 60, 90, 120)
/**
 * Strict presets start at 30 minutes instead of 25 and stop at 120, like the study list.
 */
val STRICT_CHIPS = listOf(30, 60, 90, 120)

/**
 * Tile cap handed to TileStack in the setup sheet's allowed-apps row.
 */
private const val SHEET_STACK_MAX = 4

/**
 * Badge size beside each card heading. SHEET_PLATE is the smaller badge used in sheet titles.
 */
private val HEADING_PLATE = 46.dp
private val ADD_CARD_HEIGHT = 72.dp
private val SHEET_PLATE = 40.dp

/**
 * The break modes screen for this phone. When [openStudyOnArrival]
 * is set and no session runs, the study setup sheet opens right away.
 */
@Composable
fun ModesScreen(
    openStudyOnArrival: Boolean,
    onStudyOpened: () -> Unit,
    onOpenSleep: () -> Unit,
    onOpenStrict: () -> Unit,
    onOpenStudyPicker: () -> Unit,
    onNewCustomMode: () -> Unit,
    onEditCustomMode: (String) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: ModesViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes with the latest value.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val toast by viewModel.toastMessage.collectAsStateWithLifecycle()
    // Resolved during composition because stringResource is composable. The view model calls run
    // inside click lambdas, which cannot read resources, so they capture this value.
    val refusals = refusalsOf()
    // The two flags are independent, one for the plain study sheet and one for the custom-mode
    // sheet. Plain remember keeps them across recomposition but not across a configuration change.
    var showStudySetup by remember { mutableStateOf(false) }
    var customMode by remember { mutableStateOf<CustomModeUi?>(null) }

    // Keyed on the flag, so the block reruns only when openStudyOnArrival changes. It reads
    // state.session as it stands at launch. onStudyOpened is called even when a running session
    // keeps the sheet closed, so the caller can clear its request in every case.
    LaunchedEffect(openStudyOnArrival) {
        if (openStudyOnArrival) {
            if (state.session == null) showStudySetup = true
            onStudyOpened()
        }
    }

    // ModesActions is built positionally, so these arguments must follow its constructor order.
    // The two local lambdas open sheets on this screen; the other actions navigate or call the
    // view model.
    ModesContent(
        state,
        toast,
        ModesActions(
            onOpenSleep,
            onOpenStrict,
            { showStudySetup = true },
            { customMode = it },
            onEditCustomMode,
            onNewCustomMode,
            { viewModel.endSession(refusals) },
            viewModel::dismissToast,
        ),
        modifier,
    )

    // A non-null customMode opens the same setup sheet seeded from that mode. Passing ui makes the
    // sheet use the mode's duration, apps, name and glyph, and turns off the apps row click.
    customMode?.let { ui ->
        StudySetupSheet(
            state,
            { customMode = null },
            { /* no picker inside the editor */ },
            { minutes, mandatory ->
                viewModel.startCustomMode(ui, minutes, mandatory, refusals)
                // Clearing customMode after the start call removes the sheet from composition,
                // which closes it. Dismissing the sheet clears it the same way.
                customMode = null
            },
            ui,
        )
    }

    // The plain study sheet takes its duration and apps from state and offers the app picker.
    if (showStudySetup) {
        StudySetupSheet(
            state,
            { showStudySetup = false },
            onOpenStudyPicker,
            { minutes, mandatory ->
                viewModel.startStudy(minutes, mandatory, refusals)
                // Starting, whether optional or after a confirmed commitment, closes the sheet by
                // dropping the flag.
                showStudySetup = false
            },
        )
    }
}

/**
 * The modes screen body: sleep card, the live session or the study entry card, strict,
 * custom modes and the add card, with a toast host over the scrolling column.
 */
@Composable
fun ModesContent(
    state: ModesUiState,
    toast: String?,
    actions: ModesActions,
    modifier: Modifier = Modifier,
    /** Show the end-tone card below the custom modes. */
    showEndTone: Boolean = true,
) {
    // The Box lets the toast host overlay the scrolling column rather than scroll along with it.
    Box(modifier = modifier.fillMaxSize()) {
        // The whole body scrolls as one column. Cards are spaced by Spacing.cardGap, and the
        // gutter padding sits inside the scroll.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Spacing.gutter),
            verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
        ) {
            ScreenTitle(
                title = stringResource(R.string.modes_title),
                modifier = Modifier.padding(vertical = Spacing.md),
            )

            // The sleep card always shows, whatever the session state. Editing goes through the
            // sleep navigation callback.
            SleepCard(state = state, onEdit = actions.onOpenSleep)

            // Live session OR the STUDY entry card.
            state.session?.let { session ->
                val progress by animateFloatAsState(
                    targetValue = progressOf(session.endsAtMs, state.nowMs, state.sessionDurationMs),
                    animationSpec = tween(durationMillis = 100, easing = Motion.rise),
                    label = "modesSessionProgress",
                )
                // A session's own modeName wins. Without one, only STRICT gets the strict title,
                // and every other session type falls back to the study title.
                val modeName = session.modeName
                    ?: stringResource(
                        if (session.type == SessionType.STRICT) R.string.strict_screen_title
                        else R.string.study_screen_title,
                    )
                // The let block returns Unit, never null, so the StudyCard after the elvis shows
                // only when state.session is null. The progress it receives comes from progressOf,
                // eased over 100 ms so each tick does not jump. For example, 30 min left of a 60
                // min session gives 0.5. Past the end it is clamped to 1, and a non-positive
                // duration gives 0.
                LiveSessionCard(
                    modeName = modeName,
                    countdown = KioskClocks.countdown(session.endsAtMs, state.nowMs),
                    endsAt = stringResource(
                        R.string.session_ends_at,
                        UiFormats.clock(session.endsAtMs, state.zone),
                    ),
                    progressTint = ObtalioTheme.colors.accent,
                    progress = progress,
                    // Mandatory sessions cannot be ended from here.
                    endLabel = if (session.mandatory) null
                    else stringResource(R.string.session_end),
                    onEnd = if (session.mandatory) null else actions.onEndSession,
                )
            } ?: StudyCard(state = state, onStart = actions.onStartStudy)

            // The strict card shows whether or not a session runs, and it only navigates to the
            // strict setup.
            StrictCard(onStart = actions.onOpenStrict)

            // Custom modes, then the card for adding a new one.
            state.customModes.forEach { mode ->
                CustomModeCard(
                    ui = mode,
                    zone = state.zone,
                    onStart = { actions.onStartCustom(mode) },
                    onEdit = { actions.onEditCustom(mode.clientId) },
                )
            }
            // The add card always follows the custom modes, even when the list is empty.
            AddModeCard(onClick = actions.onNewCustom)

            // The end-tone card receives only the custom mode names.
            if (showEndTone) {
                EndToneCard(customModeNames = state.customModes.map { it.name })
            }

            // Bottom space equal to the nav bar clearance lets the last card scroll clear of the
            // bar, which the toast host also uses as its inset.
            Spacer(Modifier.height(navBarClearance()))
        }

        // Toasts sit above the nav bar.
        ObtalioToastHost(
            message = toast,
            onDismiss = actions.onDismissToast,
            bottomInset = navBarClearance(),
        )
    }
}

/**
 * Wraps the sleep content in the standard card.
 */
@Composable
private fun SleepCard(
    state: ModesUiState,
    onEdit: () -> Unit,
) {
    ObtalioCard { sleepCardContent(state, onEdit) }
}

@Composable
private fun ColumnScope.sleepCardContent(state: ModesUiState, onEdit: () -> Unit) {
    // Heading and switch share one row. The heading takes the weight, so the switch stays at the
    // end.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The window detail appears only when both start and end minutes are known. If either is
        // null, the heading shows the title alone.
        ModeHeading(
            stringResource(R.string.mode_sleep), Glyph.MOON, Modifier.weight(1f),
            detail = if (state.sleepStartMin != null && state.sleepEndMin != null)
                stringResource(
                    R.string.sleep_window,
                    UiFormats.minuteOfDay(state.sleepStartMin),
                    UiFormats.minuteOfDay(state.sleepEndMin)) else null,
        )
        // With no change handler, the switch only mirrors state.sleepEnabled. Changes go through
        // the edit button.
        ObtalioSwitch(checked = state.sleepEnabled, onCheckedChange = null)
    }

    // The end time only matters while the sleep window is currently active.
    val sleepEndsAtMs = if (state.sleepActive) state.sleepEndsAtMs else null
    // The tag row is laid out only if at least one tag will show, so the sm spacer never leaves a
    // gap over an empty row.
    if (state.sleepEnabled || sleepEndsAtMs != null) {
        Spacer(Modifier.height(Spacing.sm))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
            verticalArrangement = Arrangement.spacedBy(Spacing.xs),
        ) {
            if (sleepEndsAtMs != null) {
                // The active-until tag formats the end instant as a clock time in state.zone.
                Tag(stringResource(R.string.sleep_active_until, UiFormats.clock(sleepEndsAtMs, state.zone)), color = ObtalioTheme.colors.accent, glyph = Glyph.MOON)
            }
            // The lock tag depends only on sleepEnabled, not on whether the window is active now.
            if (state.sleepEnabled) Tag(stringResource(R.string.sleep_no_stop_inside), color = ObtalioTheme.colors.warning, glyph = Glyph.LOCK)
        }
    }
    Spacer(Modifier.height(Spacing.md))
    // The weighted spacer pushes the app tiles to the far end, away from the edit button.
    Row(verticalAlignment = Alignment.CenterVertically) {
        GhostButton(
            stringResource(R.string.common_edit), onClick = onEdit,
            icon = Glyph.PENCIL, color = ObtalioTheme.colors.textSoft,
        )
        Spacer(Modifier.weight(1f))
        TileStack(apps = state.sleepApps)
    }
}

/**
 * A stronger border sets the study entry card apart from the other mode cards.
 */
@Composable
private fun StudyCard(state: ModesUiState, onStart: () -> Unit) {
    ObtalioCard(borderColor = ObtalioTheme.colors.lineStrong) { studyCardContent(state, onStart) }
}

/** Content of the study mode card; the allowed apps row shows only when there are study apps. */
@Composable
private fun ColumnScope.studyCardContent(state: ModesUiState, onStart: () -> Unit) {
    // The heading carries no detail line here, unlike the sleep heading.
    ModeHeading(stringResource(R.string.mode_study), Glyph.BOOK)
    // With no study apps, the divider and the label row are skipped, and the start button follows
    // the heading directly.
    if (state.studyApps.isNotEmpty()) {
        Spacer(Modifier.height(Spacing.md))
        InsetDivider()
        Spacer(Modifier.height(Spacing.sm))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.study_allowed_apps),
                modifier = Modifier.weight(1f),
                style = ObtalioTheme.textStyles.caption,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            TileStack(state.studyApps)
        }
    }
    Spacer(Modifier.height(Spacing.md))
    // Tapping start opens the local study setup sheet through ModesActions rather than starting a
    // session at once.
    PrimaryButton(
        label = stringResource(R.string.study_start),
        onClick = onStart,
        icon = Glyph.CLOCK,
    )
}

/** Strict mode card: glyph-prefixed category pills + ghost start action. */
@Composable
private fun StrictCard(onStart: () -> Unit) {
    // Strict shows a fixed description, with no state input. Its pills come from strictCategories.
    ObtalioCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ModeHeading(
                stringResource(R.string.mode_strict),
                Glyph.SHIELD,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(Spacing.xs))
            // loading is fixed at false, so the button never shows a busy state.
            GhostButton(
                text = stringResource(R.string.strict_start),
                onClick = onStart,
                loading = false,
                color = ObtalioTheme.colors.accent,
            )
        }
        Spacer(Modifier.height(Spacing.sm))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
            verticalArrangement = Arrangement.spacedBy(Spacing.xs),
        ) {
            // One pill per entry in strictCategories, in list order.
            strictCategories.forEach { category ->
                AssistPill(
                    label = stringResource(category.labelRes),
                    onClick = {},
                    leadingGlyph = category.glyph,
                )
            }
        }
    }
}

/** One strict-mode category: its label and glyph. */
private class StrictCategory(val labelRes: Int, val glyph: Glyph)

/** What a strict session holds back, in the strict card's pills. */
private val strictCategories = listOf(
    StrictCategory(R.string.strict_calls_rejected, Glyph.PHONE_OFF),
    StrictCategory(R.string.strict_total_silence, Glyph.BELL_OFF),
)

/** A hairline pill with a leading glyph. */
@Composable
private fun AssistPill(label: String, onClick: () -> Unit, leadingGlyph: Glyph) {
    /**
     * The clip comes before clickable, so the ripple stays inside the pill shape. Padding comes
     * last, so the padded area is part of the touch target.
     */
    Row(
        Modifier.clip(Shapes.pill)
            .border(Border.hairline, ObtalioTheme.colors.line, Shapes.pill)
            .clickable(onClick = onClick)
            .padding(horizontal = Spacing.sm, vertical = Spacing.xxs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
    ) {
        // The leading glyph uses the accent tint at the small icon size, while the label uses the
        // soft text colour.
        GlyphIcon(leadingGlyph, tint = ObtalioTheme.colors.accent, size = IconSize.small)
        Text(label, style = MaterialTheme.typography.labelMedium, color = ObtalioTheme.colors.textSoft)
    }
}

/** Custom-mode card. */
@Composable
private fun CustomModeCard(
    ui: CustomModeUi,
    zone: String,
    onStart: () -> Unit,
    onEdit: () -> Unit,
) {
    // Each custom mode gets its own card.
    ObtalioCard {
        // Arguments are passed by position, so they follow CustomModeCardContent's own order, with
        // zone after onStart, not the order of this function's parameters.
        CustomModeCardContent(ui, onStart, zone, onEdit)
    }
}

// Content of the custom mode card: heading row, the active window and term lock tags,
// and the schedule row with the mode's apps and edit button.
@Composable
private fun ColumnScope.CustomModeCardContent(
    ui: CustomModeUi,
    onStart: () -> Unit,
    zoneId: String,
    onEdit: () -> Unit,
) {
    // Only modes without a time window get a Start button in the heading row.
    Row(verticalAlignment = Alignment.CenterVertically) {
        ModeHeading(ui.name, modeGlyph(ui.icon), Modifier.weight(1f))
        if (!ui.hasWindow) {
            Spacer(Modifier.width(Spacing.xs))
            GhostButton(stringResource(R.string.study_start), onStart, color = ObtalioTheme.colors.accent)
        }
    }
    // takeIf keeps the end time only while its flag is true. A windowEndsAtMs with windowActive
    // false gives null, and no tag is shown.
    val activeWindowEnd = ui.windowEndsAtMs.takeIf { ui.windowActive }
    // The same rule applies to the term lock, which counts only while termLocked is true.
    val activeTermLock = ui.lockedUntilMs.takeIf { ui.termLocked }
    // As in the sleep card, the tag row is laid out only if at least one tag will show.
    if (activeWindowEnd != null || activeTermLock != null) {
        Spacer(Modifier.height(Spacing.sm))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
            verticalArrangement = Arrangement.spacedBy(Spacing.xs),
        ) {
            if (activeWindowEnd != null) {
                Tag(
                    text = stringResource(
                        R.string.sleep_active_until,
                        UiFormats.clock(activeWindowEnd, zoneId),
                    ),
                    color = ObtalioTheme.colors.accent,
                    glyph = Glyph.CLOCK,
                )
            }
            if (activeTermLock != null) {
                // The lock tag shows a full date and time, because a term lock can end on a later
                // day. The window tag shows only a clock time.
                Tag(
                    text = stringResource(
                        R.string.commit_locked_until,
                        UiFormats.dateTime(activeTermLock, zoneId),
                    ),
                    color = ObtalioTheme.colors.warning,
                    glyph = Glyph.LOCK,
                )
            }
        }
    }
    Spacer(Modifier.height(Spacing.sm))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A windowed mode shows its start and end minutes, with a missing bound shown as minute 0.
        // Otherwise the duration is shown, for example 90 minutes through hoursMinutes.
        val time = if (ui.hasWindow) {
            stringResource(
                R.string.sleep_window,
                UiFormats.minuteOfDay(ui.windowStartMin ?: 0),
                UiFormats.minuteOfDay(ui.windowEndMin ?: 0),
            )
        } else {
            UiFormats.hoursMinutes(ui.durationMin)
        }
        NeutralTag(time, glyph = Glyph.CLOCK)
        Spacer(Modifier.width(Spacing.xs))
        // The mode's apps sit next to the time tag. The weighted spacer after them pushes the edit
        // button to the end.
        TileStack(ui.apps)
        Spacer(Modifier.weight(1f))
        CircleIconButton(
            Glyph.PENCIL,
            stringResource(R.string.common_edit),
            onEdit,
            color = ObtalioTheme.colors.textSoft,
            glyphSize = IconSize.small,
        )
    }
}

/** A dashed-outline card with a plus glyph for adding a new custom mode. */
@Composable
private fun AddModeCard(onClick: () -> Unit) {
  // The colour is read here because drawBehind runs in a DrawScope, which cannot read composition
  // values.
  val lineStrong = ObtalioTheme.colors.lineStrong
  // A fixed height and a card-shaped clip give a plain Box the footprint of a card without
  // ObtalioCard's own border.
  Box(
    contentAlignment = Alignment.Center,
    modifier = Modifier
      .fillMaxWidth()
      .height(ADD_CARD_HEIGHT)
      .clip(RoundedCornerShape(Shapes.card))
      .clickable(role = Role.Button, onClick = onClick)
      .drawBehind {
        // Inset by half the stroke so the dashed outline stays inside the bounds.
        val stroke = Border.hairline.toPx()
        // The rect is inset by half the stroke on each side. With a 1 px hairline, topLeft is
        // (0.5, 0.5), and width and height each shrink by 1 px.
        drawRoundRect(
          color = lineStrong,
          topLeft = Offset(stroke / 2f, stroke / 2f),
          size = Size(size.width - stroke, size.height - stroke),
          cornerRadius = CornerRadius(Shapes.card.toPx()),
          style = Stroke(
            width = stroke,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(DASH, DASH), 0f),
          ),
        )
      },
  ) {
    // Plus glyph and label are centred together inside the box.
    Row(
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
    ) {
      GlyphIcon(glyph = Glyph.PLUS, tint = ObtalioTheme.colors.accent, size = IconSize.inline)
      Text(
        text = stringResource(R.string.mode_custom_new),
        style = MaterialTheme.typography.labelLarge,
        color = ObtalioTheme.colors.accent,
      )
    }
  }
}

@Composable
private fun ModeHeading(
    title: String,
    glyph: Glyph,
    modifier: Modifier = Modifier,
    detail: String? = null,
) {
    // The caller's modifier, often a weight, goes on the outer row, so the whole heading takes the
    // space given.
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // The badge plate uses the same dark or light rule as SheetTitle, at the larger heading
        // size.
        GlyphBadge(
            glyph = glyph,
            size = HEADING_PLATE,
            // Dark theme uses a raised surface, light theme the accent tint
            containerColor = if (ObtalioTheme.colors.dark) {
                MaterialTheme.colorScheme.surfaceContainerHigh
            } else {
                ObtalioTheme.colors.accentTint
            },
        )
        Spacer(Modifier.width(Spacing.sm))
        Column {
            // Long names wrap to two lines and then end in an ellipsis.
            Text(title, style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onSurface, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (detail != null) {
                // The caption appears only when the caller passes a detail, as the sleep card does
                // for its window.
                Text(detail, style = ObtalioTheme.textStyles.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** Configuração do modo estudo: duração, apps e confirmação do compromisso. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StudySetupSheet(
    state: ModesUiState,
    onDismiss: () -> Unit,
    onEditApps: () -> Unit,
    onStart: (Int, Boolean) -> Unit,
    mode: CustomModeUi? = null,
) {
    // skipPartiallyExpanded opens the sheet fully expanded instead of stopping half-way.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // A custom mode's duration and apps take precedence. The plain study sheet falls back to the
    // study defaults in state.
    val initialDuration = mode?.durationMin ?: state.studyDurationMin
    val apps = mode?.apps ?: state.studyApps

    // Keyed on the initial duration, so a sheet for a mode with a different duration starts again
    // from that value instead of the last pick.
    val duration = remember(initialDuration) { mutableIntStateOf(initialDuration) }
    // These two flags have no key. Each time the sheet enters composition, it starts optional,
    // with no confirmation dialog.
    val confirm = remember { mutableStateOf(false) }
    val commitMandatory = remember { mutableStateOf(false) }

    // Fim previsto: relógio atual (nowMs) mais a duração escolhida.
    val endLabel = UiFormats.clock(state.nowMs + duration.intValue * MILLIS_PER_MINUTE, state.zone)

    ObtalioSheet(onDismiss = onDismiss, sheetState = sheetState) {
        // The sheet body writes duration, commitMandatory and confirm directly, which is how its
        // choices reach this function.
        StudySetupSheetContent(
            ui = mode,
            selectedMinutes = duration,
            endsAt = endLabel,
            onStart = onStart,
            onPickApps = onEditApps,
            allowedApps = apps,
            commitMandatory = commitMandatory,
            confirming = confirm,
        )
    }

    // Shown once the mandatory start button sets confirm. Committing calls onStart with mandatory
    // true and closes only the dialog; the caller's onStart closes the sheet.
    if (confirm.value) {
        val unknownApp = stringResource(R.string.app_unknown)
        // Both lock lines embed the same projected end label shown in the sheet.
        val deadlineLabel = stringResource(R.string.commit_no_end_before, endLabel)
        val timeLabel = stringResource(R.string.commit_date_time_locked, endLabel)
        val warning = stringResource(R.string.commit_warning)
        CommitDialog(
            request = CommitRequest(
                target = null,
                consequence = deadlineLabel,
                dateTimeLock = timeLabel,
                warning = warning,
                studyApps = apps.map {
                    // Each app falls back to the generic unknown-app label when it has no name to
                    // show.
                    CommitTarget(
                        label = it.shownName(unknownApp),
                        packageName = it.packageName,
                        iconPng = it.iconPng,
                    )
                },
            ),
            onCommit = { onStart(duration.intValue, true); confirm.value = false },
            onDismiss = { confirm.value = false },
        )
    }
}

// Body of the study setup sheet: duration, allowed apps, commitment choice and the start button.
@Composable
private fun ColumnScope.StudySetupSheetContent(
    ui: CustomModeUi?,
    selectedMinutes: MutableIntState,
    endsAt: String,
    onStart: (minutes: Int, mandatory: Boolean) -> Unit,
    onPickApps: (() -> Unit)?,
    allowedApps: List<AppUi>,
    commitMandatory: MutableState<Boolean>,
    confirming: MutableState<Boolean>,
) {
    // Scrolling comes before the paddings, so they scroll with the content. Nav-bar padding keeps
    // the start button clear of system navigation.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Spacing.gutter)
                .navigationBarsPadding()
                .padding(bottom = Spacing.xxl),
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        // Sheet title: the custom mode's name and glyph, or the study defaults.
        SheetTitle(
            title = ui?.name ?: stringResource(R.string.study_sheet_title),
            glyph = ui?.icon?.let(::modeGlyph) ?: Glyph.BOOK,
        )

        // Standard field label for focus block duration.
        FieldLabel(stringResource(R.string.study_duration))

        // Minutes picker.
        MinutesPicker(
            minutes = selectedMinutes.intValue,
            onMinutesChange = { selectedMinutes.intValue = it },
            presets = STUDY_CHIPS,
        )

        // Projected completion time.
        EndsAtLine(stringResource(R.string.session_ends_at, endsAt))

        // Allowed apps row; only clickable for the plain study sheet.
        GroupedList(
            listOf<@Composable () -> Unit>({
                // The row is not clickable whenever a custom mode is shown, or when onPickApps is
                // null. TileStack shows at most four apps plus an overflow marker.
                GroupedRow(
                    label = stringResource(R.string.study_allowed_apps),
                    glyph = Glyph.APP,
                    onClick = if (ui == null) onPickApps else null,
                    trailing = {
                        TileStack(apps = allowedApps, max = SHEET_STACK_MAX)
                    },
                )
            }),
        )

        // Commitment selector.
        FieldLabel(stringResource(R.string.commit_title))
        // endSelected means mandatory. Choosing the optional side writes false back into the
        // shared state.
        TwoWaySegment(
            startLabel = stringResource(R.string.commit_optional),
            endLabel = stringResource(R.string.commit_mandatory),
            endSelected = commitMandatory.value,
            onSelect = { commitMandatory.value = it },
            fullWidth = true,
        )

        // Start button; a mandatory commitment asks for confirmation first.
        val requiresCommit = commitMandatory.value
        // The button is disabled while the picker holds 0 minutes or fewer, so a start never sends
        // a non-positive duration.
        PrimaryButton(
            label =
                if (requiresCommit) {
                    // This label comes from the core design module's resources, not this app's R.
                    stringResource(com.obtalio.core.design.R.string.commit_commit)
                } else {
                    stringResource(R.string.study_start_session)
                },
            onClick = {
                if (commitMandatory.value) {
                    // A mandatory commitment never starts the session from this button; it only
                    // sets the confirming flag, so onStart with mandatory true is not called
                    // here.
                    confirming.value = true
                } else {
                    // An optional start calls back at once with the picked minutes and mandatory
                    // false.
                    onStart(selectedMinutes.intValue, false)
                }
            },
            enabled = selectedMinutes.intValue > 0,
            icon = if (requiresCommit) Glyph.LOCK else Glyph.CLOCK,
        )
    }
}

/**
 * The title row is shared by both setup sheets and reads theme colours through run.
 */
@Composable

fun SheetTitle(
    title: String,
    glyph: Glyph,
) {
    // Inside run, dark and accentTint refer to ObtalioTheme.colors without qualification.
    ObtalioTheme.colors.run {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val plate = if (dark) MaterialTheme.colorScheme.surfaceContainerHigh else accentTint
            // Same plate colour rule as ModeHeading, at the smaller sheet size.
            GlyphBadge(glyph, containerColor = plate, size = SHEET_PLATE)
            Spacer(Modifier.width(Spacing.sm))
            // The heading semantics let accessibility services treat the title as a heading.
            Text(
                title,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.semantics { heading() },
            )
        }
    }
}

/**
 * Shows an accent-coloured line with a clock glyph. The caller passes text that is already
 * formatted.
 */
@Composable
fun EndsAtLine(text: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GlyphIcon(Glyph.CLOCK, tint = ObtalioTheme.colors.accent, size = IconSize.small)
        Text(
            text,
            color = ObtalioTheme.colors.accent,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** Elapsed fraction of a session, 0f at start → 1f at the declared end. */
fun progressOf(endsAtMs: Long, nowMs: Long, totalMs: Long): Float {
    // A non-positive total returns 0 before the division, so no division by zero can happen.
    if (totalMs <= 0L) return 0f
    // Clamping bounds the remaining time to 0..total. For example, endsAt 90 minutes away in a 60
    // minute session counts as 60 left, which gives 0.
    val left = (endsAtMs - nowMs).coerceIn(0L, totalMs)
    // With 15 minutes left of 60, left/total is 0.25, so the result is 0.75.
    return 1f - left.toFloat() / totalMs
}

/**
 * Must run inside composition because stringResource reads the current resources. sessionRunning
 * and sessionMandatory resolve to the same text.
 */
@Composable
fun refusalsOf(): RefusalMessages =
    RefusalMessages(
        sessionRunning = stringResource(R.string.session_mandatory),
        protectionOff = stringResource(R.string.session_protection_off),
        floorItem = stringResource(R.string.study_floor_item),
        invalidDuration = stringResource(R.string.sleep_invalid_window),
        sessionMandatory = stringResource(R.string.session_mandatory),
    )
