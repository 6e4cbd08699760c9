package com.obtalio.adults.ui.modes

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow

import com.obtalio.adults.R
import com.obtalio.adults.ui.UiFormats
import com.obtalio.adults.ui.components.CommitDialog
import com.obtalio.adults.ui.components.CommitRequest
import com.obtalio.adults.ui.components.CommitTarget
import com.obtalio.core.design.Spacing
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.components.Glyph
import com.obtalio.core.design.components.GlyphBadge
import com.obtalio.core.design.components.ObtalioSheet

@Composable
private fun ModeHeading(
    title: String,
    glyph: Glyph,
    modifier: Modifier = Modifier,
    detail: String? = null,
) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        GlyphBadge(
            glyph = glyph,
            size = HEADING_PLATE,
            // Dark theme uses a raised surface, light theme the accent tint
            containerColor = if (com.obtalio.core.design.ObtalioTheme.colors.dark) {
                MaterialTheme.colorScheme.surfaceContainerHigh
            } else {
                com.obtalio.core.design.ObtalioTheme.colors.accentTint
            },
        )
        Spacer(Modifier.width(Spacing.sm))
        Column {
            // Long titles stop at two lines with an ellipsis.
            Text(title, style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onSurface, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // The caption row is omitted entirely when there is no detail.
            if (detail != null) {
                Text(detail, style = com.obtalio.core.design.ObtalioTheme.textStyles.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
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
    // Open the sheet fully expanded, skipping the half-height state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // A custom mode's duration and apps take precedence; with no mode, the study defaults from
    // state are used.
    val initialDuration = mode?.durationMin ?: state.studyDurationMin
    val apps = mode?.apps ?: state.studyApps

    // Keyed on initialDuration, so the picked duration resets when a different mode or default is
    // shown, instead of keeping a stale value.
    var duration by remember(initialDuration) { mutableIntStateOf(initialDuration) }
    var confirm by remember { mutableStateOf(false) }
    var proofName by remember { mutableStateOf(false) }

    // Fim previsto: relógio atual (nowMs) mais a duração escolhida.
    val endLabel = UiFormats.clock(state.nowMs + duration * 60_000L, state.zone)

    ObtalioSheet(onDismiss = onDismiss, sheetState = sheetState) {
        StudySetupContent(
            duration = duration,
            apps = apps,
            endLabel = endLabel,
            editing = mode,
            onDurationChange = { duration = it },
            onPick = onEditApps,
            onStart = onStart,
            onConfirmRequest = { proofName = it; confirm = true },
        )
    }

    // The dialog appears only after the content requests confirmation. Dismissing it closes it
    // without starting anything.
    if (confirm) {
        // Strings are resolved here, while composing, so the dialog uses the current locale. The
        // end label is the same one shown in the sheet.
        val unknownApp = stringResource(R.string.app_unknown)
        val deadlineLabel = stringResource(R.string.commit_no_end_before, endLabel)
        val timeLabel = stringResource(R.string.commit_date_time_locked, endLabel)
        val warning = stringResource(R.string.commit_warning)
        CommitDialog(
            payload = CommitRequest(
                title = null,
                dateTimeLabel = deadlineLabel,
                timeLabel = timeLabel,
                warning = warning,
                appTargets = apps.map {
                    // Targets come from the same app list shown in the sheet. unknownApp is passed
                    // as the fallback label.
                    CommitTarget(
                        label = it.shownName(unknownApp),
                        packageName = it.packageName,
                        iconPng = it.iconPng,
                    )
                },
            ),
            onConfirm = { onStart(duration, true); confirm = false },
            onDismiss = { confirm = false },
        )
    }
}
