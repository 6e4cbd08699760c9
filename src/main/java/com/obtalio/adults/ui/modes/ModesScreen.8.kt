package com.obtalio.adults.ui.modes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.obtalio.adults.R
import com.obtalio.adults.ui.components.TileStack
import com.obtalio.core.design.Spacing
import com.obtalio.core.design.components.Glyph
import com.obtalio.core.design.components.PrimaryButton
import com.obtalio.core.design.components.FieldLabel
import com.obtalio.core.design.components.GroupedList
import com.obtalio.core.design.components.GroupedRow
import com.obtalio.core.design.components.MinutesPicker
import com.obtalio.core.design.components.TwoWaySegment
import com.obtalio.core.design.components.modeGlyph

// Body of the study setup sheet: duration, allowed apps, commitment choice and the start button.
@Composable
private fun ColumnScope.StudySetupSheetContent(
    ui: CustomModeUi?,
    selectedMinutes: MutableIntState,
    endsAt: String,
    onStart: (minutes: Int, requireStrategy: Boolean) -> Unit,
    onPickModes: (() -> Unit)?,
    allowedApps: List<AppTile>,
    commitMandatory: MutableState<Boolean>,
    confirming: MutableState<Boolean>,
) {
    // Padding comes after verticalScroll, so the gutters and the navigation-bar inset scroll with
    // the content and the button clears the system bar.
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
                // The row is not clickable whenever a custom mode is shown, or when onPickModes is
                // null. TileStack shows at most four apps plus an overflow marker.
                GroupedRow(
                    label = stringResource(R.string.study_allowed_apps),
                    glyph = Glyph.APP,
                    onClick = if (ui == null) onPickModes else null,
                    trailing = {
                        TileStack(apps = allowedApps, maxVisible = 4, showOverflow = true)
                    },
                )
            }),
        )

        // Commitment selector.
        FieldLabel(stringResource(R.string.commit_title))
        // endSelected true means mandatory.
        TwoWaySegment(
            startLabel = stringResource(R.string.commit_optional),
            endLabel = stringResource(R.string.commit_mandatory),
            endSelected = commitMandatory.value,
            onSelect = { commitMandatory.value = it },
            fullWidth = true,
        )

        // Start button; a mandatory commitment asks for confirmation first.
        val requiresCommit = commitMandatory.value
        // The label and glyph use the value read during composition, while the click reads
        // commitMandatory again when it fires.
        PrimaryButton(
            label =
                if (requiresCommit) {
                    // This string comes from the core design module's resources, not this module's
                    // R.
                    stringResource(com.obtalio.core.design.R.string.commit_commit)
                } else {
                    stringResource(R.string.study_start_session)
                },
            onClick = {
                if (commitMandatory.value) {
                    // A mandatory commitment never starts the session from this button; it only
                    // sets the confirming flag, so onStart with requireStrategy true is not called
                    // here.
                    confirming.value = true
                } else {
                    // An optional commitment starts at once with the current picker value. The
                    // button is disabled at zero minutes, so this value is always above zero.
                    onStart(selectedMinutes.intValue, false)
                }
            },
            enabled = selectedMinutes.intValue > 0,
            icon = if (requiresCommit) Glyph.LOCK else Glyph.CLOCK,
        )
    }
}
