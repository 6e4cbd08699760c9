package com.obtalio.adults.ui.modes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.obtalio.adults.R
import com.obtalio.adults.ui.UiFormats
import com.obtalio.adults.ui.components.TileStack
import com.obtalio.core.design.IconSize
import com.obtalio.core.design.Spacing
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.components.CircleIconButton
import com.obtalio.core.design.components.GhostButton
import com.obtalio.core.design.components.Glyph
import com.obtalio.core.design.components.NeutralTag
import com.obtalio.core.design.components.Tag
import com.obtalio.core.design.components.modeGlyph

// Content of the custom mode card: heading row, the active window and term lock tags,
// and the schedule row with the mode's apps and edit button.
@Composable
private fun ColumnScope.CustomModeCardContent(
    ui: CustomModeUi,
    onStart: () -> Unit,
    zoneId: String,
    onEdit: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The heading fills the remaining width, keeping the start button at the end.
        ModeHeading(ui.name, modeGlyph(ui.icon), Modifier.weight(1f))
        // The start button appears only for modes without a window.
        if (!ui.hasWindow) {
            Spacer(Modifier.width(Spacing.xs))
            GhostButton(stringResource(R.string.study_start), onStart, color = ObtalioTheme.colors.accent)
        }
    }
    // A stored end time counts only while the window is active, so a stale timestamp with the flag
    // off shows no tag. The term lock below follows the same rule.
    val activeWindowEnd = ui.windowEndsAtMs.takeIf { ui.windowActive }
    val activeTermLock = ui.lockedUntilMs.takeIf { ui.termLocked }
    // When neither tag applies, the spacer and row are skipped too, which leaves no empty gap
    // above the schedule row.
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
        val time = if (ui.hasWindow) {
            stringResource(
                R.string.sleep_window,
                UiFormats.minuteOfDay(ui.windowStartMin ?: 0),
                UiFormats.minuteOfDay(ui.windowEndMin ?: 0),
            )
        } else {
            // Without a window, the tag shows the mode's duration in place of a start–end range.
            UiFormats.hoursMinutes(ui.durationMin)
        }
        NeutralTag(time, glyph = Glyph.CLOCK)
        Spacer(Modifier.width(Spacing.xs))
        TileStack(ui.apps)
        // The weighted spacer pushes the edit button to the trailing edge.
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
