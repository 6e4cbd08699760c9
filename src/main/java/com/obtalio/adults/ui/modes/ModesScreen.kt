package com.obtalio.adults.ui.modes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

private const val DASH = 10f
private const val MILLIS_PER_MINUTE = 60_000L
private const val MINUTES_PER_HOUR = 60

/** Duration chips offered by the study and strict setups, in minutes. */
val STUDY_CHIPS = listOf(25, 45, 60, 90, 120)
val STRICT_CHIPS = listOf(30, 60, 90, 120)

private const val SHEET_STACK_MAX = 4

private val HEADING_PLATE = 46.dp
private val ADD_CARD_HEIGHT = 72.dp
private val SHEET_PLATE = 40.dp

/**
 * The break modes screen for the chosen child's device. When [openStudyOnArrival]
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
    val state by viewModel.state.collectAsStateWithLifecycle()
    val toast by viewModel.toastMessage.collectAsStateWithLifecycle()
    val refusals = refusalsOf()
    // Held with remember, so an open sheet is not restored after the activity is recreated.
    var showStudySetup by remember { mutableStateOf(false) }
    var customMode by remember { mutableStateOf<CustomModeUi?>(null) }

    // Keyed on the flag, so this runs again only when it changes. onStudyOpened is called even
    // when a session is running, so the caller can clear the flag and the sheet does not reopen on
    // a later arrival.
    LaunchedEffect(openStudyOnArrival) {
        if (openStudyOnArrival) {
            if (state.session == null) showStudySetup = true
            onStudyOpened()
        }
    }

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

    // A non-null custom mode opens the same setup sheet with that mode, and the picker does
    // nothing here.
    customMode?.let { ui ->
        StudySetupSheet(
            state,
            { customMode = null },
            { /* no picker inside the editor */ },
            { minutes, trackable ->
                viewModel.startCustomMode(ui, minutes, trackable, refusals)
                // Cleared after starting so the sheet closes.
                customMode = null
            },
            ui,
        )
    }

    if (showStudySetup) {
        StudySetupSheet(
            state,
            { showStudySetup = false },
            onOpenStudyPicker,
            { minutes, trackable ->
                viewModel.startStudy(minutes, trackable, refusals)
                showStudySetup = false
            },
        )
    }
}
