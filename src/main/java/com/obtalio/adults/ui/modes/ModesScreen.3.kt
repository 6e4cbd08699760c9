package com.obtalio.adults.ui.modes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.obtalio.adults.R
import com.obtalio.adults.ui.UiFormats
import com.obtalio.adults.ui.components.TileStack
import com.obtalio.core.design.Spacing
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.components.GhostButton
import com.obtalio.core.design.components.Glyph
import com.obtalio.core.design.components.SoftButton
import com.obtalio.core.design.components.Tag
import com.obtalio.core.design.components.ObtalioCard
import com.obtalio.core.design.components.ObtalioSwitch

@Composable
private fun ColumnScope.sleepCardContent(state: ModesUiState, onEdit: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The subtitle needs both window ends; if either is null, the heading has no subtitle.
        ModeHeading(
            stringResource(R.string.mode_sleep), Glyph.MOON, Modifier.weight(1f),
            subtitle = if (state.sleepStartMin != null && state.sleepEndMin != null)
                stringResource(
                    R.string.sleep_window,
                    UiFormats.minuteOfDay(state.sleepStartMin.toInt()),
                    UiFormats.minuteOfDay(state.sleepEndMin.toInt())) else null,
        )
        // No change handler is passed, so this switch only mirrors sleepEnabled.
        ObtalioSwitch(checked = state.sleepEnabled, onCheckedChange = null)
    }

    // The end time only matters while the sleep window is currently active.
    val sleepEndsAtMs = if (state.sleepActive) state.sleepEndsAtMs else null
    // The tag row and the spacer above it appear only when at least one tag will show; otherwise
    // nothing is added here.
    if (state.sleepEnabled || sleepEndsAtMs != null) {
        Spacer(Modifier.height(Spacing.sm))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
            verticalArrangement = Arrangement.spacedBy(Spacing.xs),
        ) {
            if (sleepEndsAtMs != null) {
                Tag(stringResource(R.string.sleep_active_until, UiFormats.clock(sleepEndsAtMs, state.zone)), color = ObtalioTheme.colors.accent, glyph = Glyph.MOON)
            }
            if (state.sleepEnabled) Tag(stringResource(R.string.sleep_no_stop_inside), color = ObtalioTheme.colors.warning, glyph = Glyph.LOCK)
        }
    }
    Spacer(Modifier.height(Spacing.md))
    Row(verticalAlignment = Alignment.CenterVertically) {
        GhostButton(
            stringResource(R.string.common_edit), onClick = onEdit,
            icon = Glyph.PENCIL, color = ObtalioTheme.colors.textSoft,
        )
        // The weighted spacer pushes the app tiles to the trailing edge.
        Spacer(Modifier.weight(1f))
        TileStack(apps = state.sleepApps)
    }
}

@Composable
private fun StudyCard(state: ModesUiState, onStart: () -> Unit) {
    // The study card draws its content inside a card with the strong line border.
    ObtalioCard(borderColor = ObtalioTheme.colors.lineStrong) { studyCardContent(state, onStart) }
}

@Composable
private fun ColumnScope.studyCardContent(state: ModesUiState, onStart: () -> Unit) {
    ModeHeading(stringResource(R.string.home_focus_session), Glyph.BOOK)

    var meta = stringResource(R.string.modes_study_meta,
        UiFormats.minutesLabel(state.defaultDurationMin.toLong()))
    if (state.pauseBudgetSecs > 0L)
        meta += "  ·  " + stringResource(
            R.string.modes_study_meta_pause,
            UiFormats.minutesLabel(state.pauseBudgetSecs / 60))
    Text(meta, style = ObtalioTheme.type.body, color = ObtalioTheme.colors.textSoft,
        modifier = Modifier.padding(top = Spacing.xs, bottom = Spacing.md))

    Row(verticalAlignment = Alignment.CenterVertically) {
        SoftButton(
            stringResource(R.string.modes_study_begin),
            icon = Glyph.PLAY, accent = true,
            modifier = Modifier.weight(1f), onClick = onStart,
        )
        Spacer(Modifier.width(Spacing.md))
        // The study card caps the tiles at 4; the sleep card uses the TileStack default.
        TileStack(apps = state.studyApps, maxTiles = 4)
    }
}
