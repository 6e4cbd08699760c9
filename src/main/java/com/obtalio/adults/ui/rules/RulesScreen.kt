package com.obtalio.adults.ui.rules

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
import com.obtalio.adults.ui.components.RULE_ROW_DIVIDER_INSET
import com.obtalio.adults.ui.components.RULE_ROW_GAP
import com.obtalio.adults.ui.components.RULE_ROW_ICON
import com.obtalio.core.design.Spacing

/**
 * Wires two view models into one screen: the rules content, one merged toast and one sheet host.
 * Both view models come from hiltViewModel, so they are scoped to the current ViewModelStoreOwner.
 */
@Composable
fun RulesScreen(
    modifier: Modifier = Modifier,
    viewModel: RulesViewModel = hiltViewModel(),
    filterViewModel: InternetFilterViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so these
    // values keep their last emission while the screen is in the background.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val toastMessage by viewModel.toastMessage.collectAsStateWithLifecycle()
    val filterState by filterViewModel.state.collectAsStateWithLifecycle()
    // The filter view model keeps its own toasts. Merge them into the one
    // Snackbar this host renders; the view model's own message wins when both
    // are present, and dismissing clears both sources.
    val toast = toastMessage ?: filterState.toast

    // Load the filter state once when the screen enters composition.
    LaunchedEffect(Unit) { filterViewModel.load() }

    val query by viewModel.query.collectAsStateWithLifecycle()
    val refreshing by viewModel.refreshing.collectAsStateWithLifecycle()

    // Which sheet, if any, is open. The internet filter shares this one host
    // as another case rather than opening a second sheet on top.
    var sheet by remember { mutableStateOf<OpenSheet>(OpenSheet.None) }

    // Keyed on both view models so the lambda keeps its identity across recompositions. It clears
    // both because the shown toast may have come from either source.
    val dismissToasts = remember(viewModel, filterViewModel) {
        {
            viewModel.dismissToast()
            filterViewModel.dismissToast()
        }
    }
    // Refresh reloads both sources.
    val refresh = remember(viewModel, filterViewModel) {
        {
            viewModel.refresh()
            filterViewModel.load()
        }
    }

    val actions = RulesActions(
        onQueryChange = viewModel::setQuery,
        onOpenSheet = { sheet = it },
        onDismissToast = dismissToasts,
        onRefresh = refresh,
    )

    RulesContent(
        state = state,
        searchQuery = query,
        toast = toast,
        actions = actions,
        modifier = modifier,
        refreshing = refreshing,
        filterState = filterState,
    )

    RuleSheetHost(
        sheet = sheet,
        state = state,
        model = viewModel,
        filterModel = filterViewModel,
        onDismiss = remember { { sheet = OpenSheet.None } },
        onOpen = remember { { sheet = it } },
    )
}

// Tuning.

/** Leading icon column width, shared by skeleton rows so they track the real rows. */
private val ROW_ICON = RULE_ROW_ICON

/** The gap between a row's leading icon and its text. */
private val ROW_GAP = RULE_ROW_GAP

/** Size of the row chevron. */
private val CHEVRON = 18.dp

/** Inset of the dividers between rule rows. */
private val ROW_DIVIDER_INSET = RULE_ROW_DIVIDER_INSET

/** Divider inset for factor rows: the row padding, a 36dp leading column and the row gap. */
private val FACTOR_DIVIDER_INSET = Spacing.rowPaddingHorizontal + 36.dp + ROW_GAP

/** Skeleton card title bar width. */
private val SKELETON_TITLE = 120.dp

/** Skeleton card body bar width (one line of the description). */
private val SKELETON_LINE = 72.dp

/** Skeleton card body bar height. */
private val SKELETON_BAR = 10.dp

/** Corner rounding of a skeleton bar, as a fraction of its size. */
private const val SKELETON_CORNER = 0.3f

/** How many placeholder applications stand in while a scope loads. */
private const val SKELETON_ROWS = 6

// Stable LazyColumn content types, one constant per row kind, so Compose can
// reuse the composition across keys that share a shape.
private const val KIND_CONTENT = "content"

private const val KIND_APP = "app"

private const val KIND_PARTS = "parts"

private const val KIND_SEARCH = "search"

/**
 * Keys and content types are separate namespaces, so this key may share its text with KIND_SEARCH.
 */
private const val KEY_SEARCH = "search"

private const val KEY_EMPTY = "empty"

// Reserved keys.

private const val KEY_ADD_SITE = "add-site"

/**
 * Every key in a LazyColumn must be unique, and a duplicate throws at runtime. These fixed keys
 * must never equal a key built from rule or app data.
 */
private const val KEY_ADD_PACKAGE_GAP = "add-package-gap"

private const val KEY_ADD_PACKAGE = "add-package"

private const val KEY_GROUP_GAP = "group-gap"

private const val KEY_FILTERS = "filters"
