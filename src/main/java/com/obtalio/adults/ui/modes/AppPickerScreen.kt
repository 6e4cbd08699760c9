/*
 * Lets the user choose which apps the study or sleep mode covers. The screen reads ModesViewModel
 * state and seeds a local selection set from the chosen target's saved apps. It filters and sorts
 * every installed app by its shown label against the search text, and each grid tile toggles that
 * app's package in the set. The selection stays local until Done saves it through the view model
 * for the target and then calls onBack.
 */
package com.obtalio.adults.ui.modes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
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
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.obtalio.adults.R
import com.obtalio.adults.ui.components.AppChoiceTile
import com.obtalio.adults.ui.components.gridItemMotion
import com.obtalio.adults.ui.model.AppUi
import com.obtalio.core.design.Spacing
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.components.InsetDivider
import com.obtalio.core.design.components.PrimaryButton
import com.obtalio.core.design.components.ObtalioSearchField
import com.obtalio.core.design.components.ObtalioTopBar

/**
 * Picks which apps a mode blocks, for studying or for sleep: a searchable
 * 4-column grid with a footer showing the live selection count and Done.
 *
 * While the sleep mode is active, Done is disabled for the sleep target.
 */
@Composable
fun AppPickerScreen(
    target: PickerTarget,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: ModesViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Any target other than STUDY reads the sleep list.
    val initial = if (target == PickerTarget.STUDY) state.studyApps else state.sleepApps
    // This is true only for the SLEEP target, so the study picker's Done button is never disabled
    // here.
    val sleepActive = target == PickerTarget.SLEEP && state.sleepActive
    // The hint is resolved during composition because stringResource cannot be called inside the
    // onClick lambda, and saveSleepApps needs it.
    val stopHint = stringResource(R.string.sleep_no_stop_inside)
    var query by remember { mutableStateOf("") }
    // Keyed on initial, so when the view model emits a different saved list, any unsaved toggles
    // are replaced by that list; for example, saved [a, b] gives {a, b}, and tapping c makes {a,
    // b, c} until initial changes.
    var selected by remember(initial) { mutableStateOf(initial.map { it.packageName }.toSet()) }
    val appUnknown = stringResource(R.string.app_unknown)

    // The label is swapped for the shown name before filtering, so search and sort both use the
    // visible text. An empty query matches every app, because contains("") is true. The sort uses
    // plain String order, which is case-sensitive.
    val apps = remember(state.allApps, query, appUnknown) {
        state.allApps
            .map { it.copy(label = it.shownName(appUnknown)) }
            .filter { it.label.contains(query, ignoreCase = true) }
            .sortedBy(AppUi::label)
    }

    Column(modifier = modifier.fillMaxSize()) {
        ObtalioTopBar(
            title = stringResource(R.string.picker_title),
            onBack = onBack,
        )
        ObtalioSearchField(
            query = query,
            onQueryChange = { query = it },
            placeholder = stringResource(R.string.picker_search),
            modifier = Modifier.padding(horizontal = Spacing.gutter, vertical = Spacing.xs),
        )

        // Tiles are keyed by package so each one's motion follows it as the filter changes.
        LazyVerticalGrid(
            columns = GridCells.Fixed(COLUMNS),
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = Spacing.gutter),
            contentPadding = PaddingValues(vertical = Spacing.sm),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            // Keys must be unique, so each packageName may appear only once in allApps.
            items(
                items = apps,
                key = AppUi::packageName,
            ) { app ->
                val isSelected = app.packageName in selected
                // The toggle checks the selection at tap time, not the captured isSelected. Apps
                // hidden by the filter keep their selection.
                AppChoiceTile(
                    app = app,
                    selected = isSelected,
                    onToggle = {
                        selected = if (app.packageName in selected) selected - app.packageName
                        else selected + app.packageName
                    },
                    modifier = gridItemMotion(),
                )
            }
        }

        // Footer: divider, live count, Done.
        Column(modifier = Modifier.background(MaterialTheme.colorScheme.surface)) {
            InsetDivider(color = ObtalioTheme.colors.line)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = Spacing.gutter, vertical = Spacing.sm),
                horizontalArrangement = Arrangement.spacedBy(Spacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The count includes selected apps that the current filter hides, and the size is
                // passed both as the plural quantity and as the format argument.
                Text(
                    text = pluralStringResource(
                        R.plurals.picker_count, selected.size, selected.size.toString(),
                    ),
                    color = ObtalioTheme.colors.textSoft,
                    style = MaterialTheme.typography.labelLarge,
                )
                // Study keeps the current studyDurationMin from state, so only the app set
                // changes. In both branches the screen is left right after the save call.
                PrimaryButton(
                    label = stringResource(R.string.common_done),
                    onClick = {
                        if (target == PickerTarget.STUDY) {
                            viewModel.saveStudy(
                                state.studyDurationMin, selected,
                            )
                        } else {
                            viewModel.saveSleepApps(selected, stopHint)
                        }
                        onBack()
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !sleepActive,
                )
            }
        }
    }
}

/**
 * The fixed number of tiles per grid row.
 */
private const val COLUMNS = 4
