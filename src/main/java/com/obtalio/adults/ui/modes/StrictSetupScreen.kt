/*
 * Builds the strict-mode setup screen, where the user picks a duration, sees the resulting
 * absolute end time, grants two prerequisites through system settings and then confirms in a
 * dialog before the session starts. Screen data comes from ModesViewModel's state and toast flows,
 * while local state holds only the chosen minutes and whether the dialog is open. Each grant
 * button launches an intent supplied by the view model. Granted status is read only from the view
 * model's state, never from the activity result. On commit, startStrict runs before onStarted.
 */
package com.obtalio.adults.ui.modes

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obtalio.adults.R
import com.obtalio.adults.ui.UiFormats
import com.obtalio.adults.ui.components.CommitDialog
import com.obtalio.adults.ui.components.CommitRequest
import com.obtalio.core.design.IconSize
import com.obtalio.core.design.Spacing
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.components.FieldLabel
import com.obtalio.core.design.components.GhostButton
import com.obtalio.core.design.components.Glyph
import com.obtalio.core.design.components.GlyphIcon
import com.obtalio.core.design.components.GroupedList
import com.obtalio.core.design.components.GroupedRow
import com.obtalio.core.design.components.MinutesPicker
import com.obtalio.core.design.components.PrimaryButton
import com.obtalio.core.design.components.ObtalioTopBar
import com.obtalio.core.design.components.ObtalioToastHost

/**
 * Long, so that minutes times this constant is done in Long arithmetic; for example, 90 minutes
 * gives 5_400_000 ms.
 */
private const val MILLIS_PER_MINUTE = 60_000L

/**
 * Strict mode setup. Duration is picked with a live absolute end time; the
 * call screening and Do Not Disturb prerequisites must both be granted before
 * the session can be committed.
 */
@Composable
fun StrictSetupScreen(
    onBack: () -> Unit,
    onStarted: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: ModesViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val toast by viewModel.toastMessage.collectAsStateWithLifecycle()
    // Computed during composition and held until confirming, when it is passed unchanged to
    // startStrict.
    val refusals = refusalsOf()
    // Keyed on the stored duration, so the local pick resets whenever the view model's
    // strictDurationMin changes. Otherwise user edits survive recomposition.
    var minutes by remember(state.strictDurationMin) { mutableIntStateOf(state.strictDurationMin) }
    var confirming by remember { mutableStateOf(false) }

    // The result callback is empty, so coming back from settings does nothing here. The check
    // marks change only when the view model's state flags change.
    val grantLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { }

    // Recomputed on every recomposition from the state's clock. For example, nowMs plus 25 minutes
    // adds 1_500_000 ms, so the shown time moves only when nowMs or minutes change.
    val endsAt = state.nowMs + minutes * MILLIS_PER_MINUTE
    val endsAtText = UiFormats.clock(endsAt, state.zone)
    // Both prerequisites must be granted and minutes must be positive. A pick of 0 keeps the
    // button disabled even with both permissions held.
    val canCommit = state.callScreeningHeld && state.dndGranted && minutes > 0

    Box(
        modifier = modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(Modifier.fillMaxSize()) {
            ObtalioTopBar(
                title = stringResource(R.string.mode_strict),
                onBack = onBack,
            )
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = Spacing.gutter)
                    .navigationBarsPadding()
                    .padding(bottom = Spacing.xl),
                verticalArrangement = Arrangement.spacedBy(Spacing.md),
            ) {
                FieldLabel(stringResource(R.string.study_duration))
                MinutesPicker(
                    minutes = minutes,
                    onMinutesChange = { minutes = it },
                    presets = STRICT_CHIPS,
                )
                // The same formatted end time is reused in the commit dialog's texts and
                // strictEndsAt, so the screen and the dialog always agree.
                EndsAtLine(stringResource(R.string.session_ends_at, endsAtText))

                // Prerequisites.
                GroupedList(
                    listOf<@Composable () -> Unit>(
                        {
                            PrerequisiteRow(
                                label = stringResource(R.string.strict_calls_rejected),
                                glyph = Glyph.PHONE_OFF,
                                granted = state.callScreeningHeld,
                                onGrant = {
                                    grantLauncher.launch(viewModel.callScreeningIntent())
                                },
                            )
                        },
                        {
                            PrerequisiteRow(
                                label = stringResource(R.string.strict_total_silence),
                                glyph = Glyph.BELL_OFF,
                                granted = state.dndGranted,
                                onGrant = { grantLauncher.launch(viewModel.dndSettingsIntent()) },
                            )
                        },
                    ),
                )

                // Only opens the confirmation dialog. Nothing starts until the dialog's commit
                // callback runs.
                PrimaryButton(
                    label = stringResource(com.obtalio.core.design.R.string.commit_commit),
                    onClick = { confirming = true },
                    enabled = canCommit,
                    icon = Glyph.LOCK,
                )
            }
        }
        // Placed after the content column inside the Box, so the toast is drawn above the screen
        // content.
        ObtalioToastHost(message = toast, onDismiss = viewModel::dismissToast)
    }

    // Shown while confirming is true. Both of its callbacks clear the flag, so it closes on commit
    // as well as on dismiss.
    if (confirming) {
        // The session starts with the minutes chosen at the moment of confirming, and onStarted is
        // called only after startStrict has been invoked.
        CommitDialog(
            request = CommitRequest(
                null,
                consequence = stringResource(R.string.commit_no_end_before, endsAtText),
                dateTimeLock = stringResource(R.string.commit_date_time_locked, endsAtText),
                warning = stringResource(R.string.commit_warning),
                strictEndsAt = endsAtText,
            ),
            onCommit = {
                confirming = false
                viewModel.startStrict(minutes, refusals)
                onStarted()
            },
            onDismiss = { confirming = false },
        )
    }
}

/**
 * Renders a prerequisite row whose trailing slot is a success-tinted check mark when granted, or
 * else a grant button that calls onGrant.
 */
@Composable
private fun PrerequisiteRow(
    label: String,
    glyph: Glyph,
    granted: Boolean,
    onGrant: () -> Unit,
) {
    GroupedRow(
        label = label,
        glyph = glyph,
        trailing = {
            if (granted) {
                GlyphIcon(
                    glyph = Glyph.CHECK,
                    tint = ObtalioTheme.colors.success,
                    size = IconSize.inline,
                )
            } else {
                // Shown only while the permission is missing, so a granted row offers no way to
                // re-launch settings.
                GhostButton(
                    text = stringResource(R.string.perm_grant),
                    onClick = onGrant,
                    Modifier,
                    true,
                    false,
                    color = ObtalioTheme.colors.accent,
                )
            }
        },
    )
}
