package com.obtalio.adults.ui.modes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.obtalio.adults.R
import com.obtalio.adults.ui.components.TileStack
import com.obtalio.core.design.Spacing
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.components.GhostButton
import com.obtalio.core.design.components.Glyph
import com.obtalio.core.design.components.InsetDivider
import com.obtalio.core.design.components.PrimaryButton
import com.obtalio.core.design.components.ObtalioCard

/** Content of the study mode card; the allowed apps row shows only when there are study apps. */
@Composable
private fun ColumnScope.studyCardContent(state: ModesUiState, onStart: () -> Unit) {
    ModeHeading(stringResource(R.string.mode_study), Glyph.BOOK)
    if (state.studyApps.isNotEmpty()) {
        Spacer(Modifier.height(Spacing.md))
        InsetDivider()
        Spacer(Modifier.height(Spacing.sm))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the caption take the leftover width, so TileStack keeps its own size
            // at the row's end.
            Text(
                stringResource(R.string.study_allowed_apps),
                modifier = Modifier.weight(1f),
                style = ObtalioTheme.textStyles.caption,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            TileStack(state.studyApps)
        }
    }
    // This gap is added whether or not the apps row shows, so the button always sits the same
    // distance below the content above it.
    Spacer(Modifier.height(Spacing.md))
    PrimaryButton(
        label = stringResource(R.string.study_start),
        onClick = onStart,
        icon = Glyph.CLOCK,
    )
}

/** Strict mode card: glyph-prefixed category pills + ghost start action. */
@Composable
private fun StrictCard(onStart: () -> Unit) {
    ObtalioCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight makes the heading fill the space left over, pushing the start button to
            // the trailing edge.
            ModeHeading(
                stringResource(R.string.mode_strict),
                Glyph.SHIELD,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(Spacing.xs))
            GhostButton(
                text = stringResource(R.string.strict_start),
                onClick = onStart,
                loading = false,
                color = ObtalioTheme.colors.accent,
            )
        }
        Spacer(Modifier.height(Spacing.sm))
        // Pills wrap onto new lines when they overflow, with the same gap between lines as between
        // pills.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
            verticalArrangement = Arrangement.spacedBy(Spacing.xs),
        ) {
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

/** Custom-mode card. */
@Composable
private fun CustomModeCard(
    ui: CustomModeUi,
    zone: String,
    onStart: () -> Unit,
    onEdit: () -> Unit,
) {
    ObtalioCard {
        // Arguments are passed by position, so they follow customModeCardContent's own order, with
        // zone after onStart, not the order of this function's parameters.
        customModeCardContent(ui, onStart, zone, onEdit)
    }
}
