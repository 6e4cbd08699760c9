/*
 * Builds the rules screen in Compose: a tabbed, pull-to-refresh list of app, site, factor and
 * network rules, plus a host that shows one rule sheet or dialog at a time. RulesScreen collects
 * state from the rules and internet-filter view models, merges their toasts and hands a
 * RulesActions bundle to RulesContent. RulesContent keeps the tab, chip filter and per-tab queries
 * in saveable state and has rulesContent fill a LazyColumn with the selected tab's segment. Rows
 * report taps through actions.onOpen, which writes the sheet state held by RulesScreen.
 * RuleSheetHost reads that state, composes the matching sheet and turns its callbacks into view
 * model calls, many of which then reset the sheet to None.
 */
package com.obtalio.adults.ui.rules

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obtalio.adults.R
import com.obtalio.adults.ui.UiFormats
import com.obtalio.adults.ui.components.RULE_ROW_DIVIDER_INSET
import com.obtalio.adults.ui.components.RULE_ROW_GAP
import com.obtalio.adults.ui.components.RULE_ROW_ICON
import com.obtalio.adults.ui.components.RuleListRow
import com.obtalio.adults.ui.components.listItemMotion
import com.obtalio.adults.ui.model.AppUi
import com.obtalio.adults.ui.model.RuleUi
import com.obtalio.core.data.db.entity.FactorTermEntity
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.Shapes
import com.obtalio.core.design.Spacing
import com.obtalio.core.design.components.AppIcon
import com.obtalio.core.design.components.ChoiceChips
import com.obtalio.core.design.components.Glyph
import com.obtalio.core.design.components.EmptyState
import com.obtalio.core.design.components.GlyphIcon
import com.obtalio.core.design.components.GroupedPosition
import com.obtalio.core.design.components.IconPlate
import com.obtalio.core.design.components.ObtalioDialog
import com.obtalio.core.design.components.ObtalioSearchField
import com.obtalio.core.design.components.ObtalioToastHost
import com.obtalio.core.design.components.PullToRefresh
import com.obtalio.core.design.components.ScreenTitle
import com.obtalio.core.design.components.SegmentRow
import com.obtalio.core.design.components.TextAction
import com.obtalio.core.design.components.groupedItem
import com.obtalio.core.design.components.groupedPosition
import com.obtalio.core.design.components.navBarClearance

/**
 * Stateful entry point. Both view models come from Hilt by default and are collected with
 * lifecycle awareness. The open sheet is held in plain remember state, so unlike the tab and
 * queries in RulesContent it is not saved across recreation.
 */
@Composable
fun RulesScreen(
    modifier: Modifier = Modifier,
    viewModel: RulesViewModel = hiltViewModel(),
    filterViewModel: InternetFilterViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val toastMessage by viewModel.toastMessage.collectAsStateWithLifecycle()
    val filterState by filterViewModel.state.collectAsStateWithLifecycle()
    // The filter view model keeps its own toasts. Merge them into the one
    // Snackbar this host renders; the view model's own message wins when both
    // are present, and dismissing clears both sources.
    val toast = toastMessage ?: filterState.toast

    // Load the filter state once when the screen enters composition.
    LaunchedEffect(Unit) { filterViewModel.load() }

    // The apps-tab query lives in the view model. The site, factor and network queries are kept
    // locally in RulesContent.
    val query by viewModel.query.collectAsStateWithLifecycle()
    val refreshing by viewModel.refreshing.collectAsStateWithLifecycle()

    // Which sheet, if any, is open. The internet filter shares this one host
    // as another case rather than opening a second sheet on top.
    var sheet by remember { mutableStateOf<OpenSheet>(OpenSheet.None) }

    // Keyed on both view models so the lambda keeps the same identity across recompositions and
    // does not restart the toast host's dismiss wiring.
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
            // This is the same load the LaunchedEffect above makes on entry, so a pull-to-refresh
            // re-reads the filter state as well as the rules.
            filterViewModel.load()
        }
    }

    // Rebuilt on each recomposition. onOpen only writes the sheet state, and that write recomposes
    // RuleSheetHost with the new case.
    val actions = RulesActions(
        onQuery = viewModel::setQuery,
        onOpen = { sheet = it },
        onDismissToast = dismissToasts,
        onRefresh = refresh,
    )

    RulesContent(
        state = state,
        query = query,
        toast = toast,
        actions = actions,
        modifier = modifier,
        refreshing = refreshing,
        internetFilter = filterState,
    )

    // Composed after the content, so any sheet it shows sits above the list. The two remembered
    // lambdas have no keys; they capture the sheet state holder, which stays the same for the life
    // of this composable.
    RuleSheetHost(
        sheet = sheet,
        state = state,
        model = viewModel,
        internetModel = filterViewModel,
        onClose = remember { { sheet = OpenSheet.None } },
        onSheet = remember { { sheet = it } },
    )
}

// Tuning.

/** Leading icon column width, shared by skeleton rows so they track the real rows. */
internal val ROW_ICON = RULE_ROW_ICON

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
 * Item key of the apps tab search field.
 */
private const val KEY_SEARCH = "search"

/**
 * Shared by every segment. Only one segment is emitted per pass, so the key never appears twice in
 * one list.
 */
private const val KEY_EMPTY = "empty"

// Reserved keys.

private const val KEY_ADD_SITE = "add-site"

private const val KEY_ADD_PACKAGE_GAP = "add-package-gap"

private const val KEY_ADD_PACKAGE = "add-package"

/**
 * Used by both the apps and sites segments, and safe for the same reason as KEY_EMPTY.
 */
private const val KEY_GROUP_GAP = "group-gap"

/**
 * Item key of the apps tab chip filter row.
 */
private const val KEY_FILTERS = "filters"

/**
 * Holds no view model. All data arrives as parameters and all events leave through actions, so
 * initialTab and internetFilter can be set from outside. The tab, chip filter and three local
 * queries use rememberSaveable, so they survive recreation; the enums save through the default
 * saver because Kotlin enums are Serializable.
 */
@Composable
internal fun RulesContent(
    state: RulesUiState,
    query: String,
    toast: String?,
    actions: RulesActions,
    modifier: Modifier = Modifier,
    initialTab: RulesTab = RulesTab.APPS,
    refreshing: Boolean = false,
    internetFilter: InternetFilterState = InternetFilterState(),
) {
    val selectedTab = rememberSaveable { mutableStateOf(initialTab) }
    val appFilter = rememberSaveable { mutableStateOf(RulesFilter.ALL) }
    // Resolved here because rulesContent runs as a LazyListScope builder, which is not composable
    // and cannot call stringResource itself.
    val unknown = stringResource(R.string.app_unknown)
    val siteQuery = rememberSaveable { mutableStateOf("") }
    val factorQuery = rememberSaveable { mutableStateOf("") }
    val networkQuery = rememberSaveable { mutableStateOf("") }
    // Builds factor key to display title in composable scope, for the same reason. A key that
    // factorLabel does not know maps to the generic rules_factors title, so it is searched under
    // that title.
    val factorTitles = state.factors.associate { it.factor to stringResource(factorLabel(it.factor)) }
    // Compares only the language code of the first configured locale, so Arabic in any region
    // counts.
    val isArabic = LocalConfiguration.current.locales[0].language == "ar"

    // The Box stacks the toast host over the column instead of giving it a slot in the column's
    // layout.
    Box(modifier = modifier.fillMaxSize()) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = Spacing.gutter),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ScreenTitle(
            title = stringResource(R.string.rules_title),
            modifier = Modifier.padding(vertical = Spacing.md),
        )

        // The labels must stay in RulesTab declaration order: the selected index is the tab's
        // ordinal, and onSelected maps the index back through RulesTab.entries. For example, index
        // 2 is FACTORS.
        SegmentRow(
            labels = listOf(
                stringResource(R.string.rules_apps),
                stringResource(R.string.rules_sites),
                stringResource(R.string.rules_factors),
                stringResource(R.string.rules_network),
            ),
            selectedIndex = selectedTab.selectedTab().ordinal,
            onSelected = { selectedTab.setSelectedTab(RulesTab.entries[it]) },
            scrollable = true,
        )

        // weight(1f) gives the refreshable list all the height left below the title and the
        // segment row.
        PullToRefresh(
            refreshing = refreshing,
            onRefresh = actions.onRefresh,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
        // The bottom padding adds navBarClearance, so the last row can scroll above the navigation
        // bar instead of stopping under it.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(top = Spacing.sm, bottom = Spacing.md + navBarClearance()),
        ) { rulesContent(
            state = state,
            query = query,
            unknownApp = unknown,
            actions = actions,
            names = factorTitles,
            internetState = internetFilter,
            isArabic = isArabic,
            tabState = selectedTab,
            filterState = appFilter,
            siteQueryState = siteQuery,
            factorQueryState = factorQuery,
            networkQueryState = networkQuery,
        ) }
        }
    }
    // Composed last in the Box, so the toast draws on top of the list. A null message means no
    // toast is shown.
    ObtalioToastHost(
        message = toast,
        onDismiss = actions.onDismissToast,
        bottomInset = navBarClearance(),
    )
    }
}

/**
 * Thin read and write helpers for the tab state, used by the SegmentRow wiring above.
 */
private fun MutableState<RulesTab>.selectedTab(): RulesTab = value

private fun MutableState<RulesTab>.setSelectedTab(tab: RulesTab) {
    value = tab
}

// region Tab contents

/** Routes the selected tab's segment into the list. */
private fun LazyListScope.rulesContent(
    state: RulesUiState,
    query: String,
    unknownApp: String,
    actions: RulesActions,
    names: Map<String, String>,
    internetState: InternetFilterState,
    isArabic: Boolean,
    tabState: MutableState<RulesTab>,
    filterState: MutableState<RulesFilter>,
    siteQueryState: MutableState<String>,
    factorQueryState: MutableState<String>,
    networkQueryState: MutableState<String>,
) {
    // The delegates read and write the MutableState holders from RulesContent. Writes made in the
    // callbacks below therefore reach the saveable state directly.
    val tab by tabState
    var filter by filterState
    var siteQuery by siteQueryState
    var factorQuery by factorQueryState
    var networkQuery by networkQueryState
    // Exactly one segment is emitted for the selected tab. The other tabs' items leave the list
    // entirely and are rebuilt when their tab is reselected.
    when (tab) {
        // The apps query comes from the view model. The chip filter is written back through the
        // trailing lambda.
        RulesTab.APPS -> appsSegment(
            state,
            query,
            filter,
            unknownApp,
            actions,
        ) { filter = it }
        RulesTab.SITES -> sitesSegment(state, siteQuery, { siteQuery = it }, actions.onOpen)
        RulesTab.FACTORS -> factorsSegment(
            state, names, factorQuery, { factorQuery = it }, actions.onOpen,
        )
        RulesTab.NETWORK -> networkSegment(
            state, internetState, isArabic, networkQuery, { networkQuery = it },
            actions.onOpen,
        )
    }
}

// endregion

private fun LazyListScope.appsSegment(
    state: RulesUiState,
    query: String,
    filter: RulesFilter,
    unknownApp: String,
    actions: RulesActions,
    onFilter: (RulesFilter) -> Unit,
) {
    // The search and chip rows are emitted before the appsKnown check, so they appear even while
    // the skeleton rows show.
    item(key = KEY_SEARCH) {
        ObtalioSearchField(
            query = query,
            onQueryChange = actions.onQuery,
            placeholder = stringResource(R.string.rules_search_app),
            modifier = Modifier.padding(top = Spacing.xs),
        )
    }
    item(key = KEY_FILTERS) {
        val labels = listOf(
            stringResource(R.string.rules_filter_all),
            stringResource(R.string.rules_filter_limited),
            stringResource(R.string.rules_filter_blocked),
        )
        // Label order must match RulesFilter declaration order, because the chip index maps
        // straight to RulesFilter.entries. Index 0 is ALL, 1 is LIMITED, 2 is BLOCKED.
        ChoiceChips(
            options = labels,
            selected = filter.ordinal,
            onSelect = { onFilter(RulesFilter.entries[it]) },
            modifier = Modifier.padding(vertical = Spacing.sm),
            // Inert while the app list is unknown.
            enabled = state.appsKnown,
        )
    }
    // Lets a rule be set for a package that is not in the installed-apps list.
    item(key = KEY_ADD_PACKAGE) {
        // Grouped as ONLY, so it stands as a one-row card of its own.
        AddRow(
            stringResource(R.string.rules_block_not_installed),
        ) { actions.onOpen(OpenSheet.AddPackage) }
    }
    // Separates the add row from the first app group, or from the skeleton rows.
    item(key = KEY_ADD_PACKAGE_GAP) {
        Spacer(Modifier.height(Spacing.md))
    }
    // With the app list unknown, SKELETON_ROWS placeholders follow the add row. The early return
    // skips all filtering, so no rules or absent-package rows show yet.
    if (!state.appsKnown) {
        // Placeholder rows while the installed-apps list is not known.
        items(SKELETON_ROWS) { AppPlaceholderRow(it) }
        return
    }
    // Built from every rule, site rules included. If two rules share a target, the one later in
    // state.rules wins.
    val rulesByTarget = state.rules.associateBy { it.target }
    // Rules whose package is missing from the installed-apps list, under the same search and filter.
    val ghosts = AbsentRuleRows.of(state.rules, state.apps)
        .filter { it.label.contains(query, ignoreCase = true) }
        .filter { app ->
            when (filter) {
                RulesFilter.ALL -> true
                // A row with no rule yields null, and null == true and null == false are both
                // false, so such a row is dropped by both LIMITED and BLOCKED. Only ALL keeps
                // unruled rows.
                RulesFilter.LIMITED -> rulesByTarget[app.packageName]?.isLimit == true
                RulesFilter.BLOCKED -> rulesByTarget[app.packageName]?.isLimit == false
            }
        }
    // Labels are first replaced by shownName(unknownApp), so search and sort run on the displayed
    // name, not the raw label. The query is not trimmed, and an empty query keeps every row
    // because contains("") is true.
    val shown = state.apps
        .map { it.copy(label = it.shownName(unknownApp)) }
        .filter { it.label.contains(query, ignoreCase = true) }
        .filter { app ->
            when (filter) {
                RulesFilter.ALL -> true
                // Same filter predicate as the absent-package rows above, applied here to
                // installed apps.
                RulesFilter.LIMITED -> rulesByTarget[app.packageName]?.isLimit == true
                RulesFilter.BLOCKED -> rulesByTarget[app.packageName]?.isLimit == false
            }
        }
        .sortedBy { it.label }
    // The message appears only when both installed and absent-package rows are filtered out, for
    // example BLOCKED with no block rules.
    if (shown.isEmpty() && ghosts.isEmpty()) {
        item(key = KEY_EMPTY) {
            Text(
                text = stringResource(R.string.empty_rules_filter_body),
                modifier = Modifier.padding(top = Spacing.xl),
            )
        }
        return
    }
    // Ruled apps, together with the absent-package rules, come above the unruled ones;
    // each group is sorted by label.
    val ruledRows = (shown.filter { it.packageName in rulesByTarget } + ghosts)
        .sortedBy { it.label }
    // First group: ruled rows. With installed A (no rule), installed B (ruled) and absent C
    // (ruled), this group is [B, C] sorted by label, then a gap, then [A]. The keys do not clash,
    // because absent rows cover packages missing from state.apps.
    appGroup(
        apps = ruledRows,
        rulesByTarget = rulesByTarget,
        state = state,
        onOpen = actions.onOpen,
    )
    // The gap appears only when both groups have rows, so an all-ruled or all-unruled list has no
    // stray spacer.
    if (ruledRows.isNotEmpty() && shown.any { it.packageName !in rulesByTarget }) {
        item(key = KEY_GROUP_GAP) {
            Spacer(Modifier.height(Spacing.sm))
        }
    }
    // Second group: installed apps without a rule. They keep the label order from the sort on
    // shown.
    appGroup(
        apps = shown.filter { it.packageName !in rulesByTarget },
        rulesByTarget = rulesByTarget,
        state = state,
        onOpen = actions.onOpen,
    )
}

/**
 * One group of app rows. `rulesByTarget` maps package names to their rules.
 */
private fun LazyListScope.appGroup(
    apps: List<AppUi>,
    rulesByTarget: Map<String, RuleUi>,
    state: RulesUiState,
    onOpen: (OpenSheet) -> Unit,
) = itemsIndexed(
    apps,
    key = { _, app -> app.packageName },
) { index, app ->
    val rule = rulesByTarget[app.packageName]
    // The position is computed against this group's size only, so each group gets its own first
    // and last row shape. A new AppRuleAction is built on each composition of the row.
    RuleListRow(
        leading = { AppIcon(app.packageName, app.iconPng) },
        title = app.label,
        rule = rule,
        zone = state.zone,
        nowMs = state.nowMs,
        position = groupedPosition(index, apps.size),
        onClick = AppRuleAction(onOpen, rule, state, app),
        modifier = listItemMotion(),
        skipped = app.platformRefused,
    )
}

/**
 * Sites segment body: a search field (only when there are site rules), the add row, then the
 * site rules whose target matches the query.
 */
private fun LazyListScope.sitesSegment(
    state: RulesUiState,
    query: String,
    onQuery: (String) -> Unit,
    onOpen: (OpenSheet) -> Unit,
) {
    // Only site rules count here, so both the search field and the empty state depend on site
    // rules alone.
    val sites = state.rules.filter { it.isSite }
    if (sites.isNotEmpty()) {
        // The search field is hidden while there are no site rules, so a stale siteQuery cannot
        // hide the empty state.
        searchItem(query, onQuery, R.string.rules_search_site)
    }

    // Loose add row above the group.
    item(key = KEY_ADD_SITE) {
        // Keyed on onOpen, so the click lambda is rebuilt only when the open callback changes.
        AddRow(label = stringResource(R.string.sites_add), onClick = remember(onOpen) { { onOpen(OpenSheet.AddSite) } })
    }
    // Emitted before the empty check, so the gap also separates the add row from the empty state.
    item(key = KEY_GROUP_GAP) { Spacer(Modifier.height(Spacing.sm)) }

    if (sites.isEmpty()) {
        // The empty state is for having no site rules at all. A query that matches nothing is
        // handled below by noMatchItem.
        item(key = KEY_EMPTY) { EmptyState(stringResource(R.string.empty_sites), icon = Glyph.GLOBE) }
        return
    }

    // The query is trimmed before matching, so " ads " finds a target such as "ads.example.org".
    // Matching ignores case and runs on the rule's target.
    val filteredSites = sites.filter { it.target.contains(query.trim(), ignoreCase = true) }

    // Rows are keyed by rule id, so two rules with the same target do not collide.
    if (filteredSites.isEmpty()) noMatchItem() else
        items(
            count = filteredSites.size,
            key = { i -> filteredSites[i].id },
        ) { i ->
            val ui = filteredSites[i]
            // The open action is remembered against state as well, so it is rebuilt whenever the
            // UI state object changes, including a new nowMs.
            RuleListRow(
                { IconPlate(Glyph.GLOBE, Modifier.size(ROW_ICON)) },
                ui.target,
                ui,
                state.zone,
                state.nowMs,
                groupedPosition(i, filteredSites.size),
                remember(onOpen, ui, state) { SiteOpenAction(onOpen, ui, state) },
                listItemMotion(),
            )
        }
}

/**
 * A tappable row with a plus plate and an accent label. Its click semantics carry the button role
 * for accessibility.
 */
@Composable
private fun AddRow(label: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .groupedItem(GroupedPosition.ONLY)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = Spacing.rowPaddingHorizontal, vertical = Spacing.sm),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconPlate(Glyph.PLUS)
        Spacer(Modifier.width(ROW_GAP))
        Text(label, style = ObtalioTheme.textStyles.rowTitle, color = ObtalioTheme.colors.accent)
    }
}

/**
 * Factors segment body: a search field, then the factor terms whose display name (or raw factor
 * key when no name is known) matches the query.
 */
private fun LazyListScope.factorsSegment(
    state: RulesUiState,
    names: Map<String, String>,
    query: String,
    onQuery: (String) -> Unit,
    onOpen: (OpenSheet) -> Unit,
) {
    // With no factor terms, only the empty state is shown; the search field is skipped too.
    if (state.factors.isEmpty()) {
        item(key = KEY_EMPTY) { EmptyState(stringResource(R.string.factors_empty), icon = Glyph.SHIELD) }
        return
    }

    // Unlike the sites tab, the search field shows whenever there is at least one term.
    searchItem(query, onQuery, R.string.rules_search_factor)

    // The query is trimmed and matched, ignoring case, against the same title the row displays.
    val filteredFactors = state.factors.filter { term ->
        val name = names[term.factor] ?: term.factor
        name.contains(query.trim(), ignoreCase = true)
    }

    // Rows are keyed by the factor string, so the list expects each factor key at most once in
    // state.factors.
    if (filteredFactors.isEmpty()) noMatchItem() else
        items(count = filteredFactors.size, key = { i -> filteredFactors[i].factor }) { i ->
        val entity = filteredFactors[i]
        // Item content is composable, so the stringResource fallback is legal here even though the
        // builder around it is not.
        FactorRow(
            entity,
            names[entity.factor] ?: stringResource(factorLabel(entity.factor)),
            state.zone,
            state.nowMs,
            groupedPosition(i, filteredFactors.size),
            remember(onOpen, entity) { FactorOpenAction(onOpen, entity) },
            listItemMotion(),
        )
    }
}

/**
 * Maps each known factor key to its title resource. Any other key, for example "lock_camera", gets
 * the generic rules_factors title rather than failing.
 */
@StringRes
internal fun factorLabel(factor: String): Int =
    when (factor) {
        "lock_date_time" -> R.string.factor_lock_date_time
        "lock_private_space" -> R.string.factor_lock_private_space
        "lock_factory_reset" -> R.string.factor_lock_factory_reset
        "lock_clone_apps" -> R.string.factor_lock_clone_apps
        "lock_managed_profile" -> R.string.factor_lock_managed_profile
        "lock_safe_boot" -> R.string.factor_lock_safe_boot
        "lock_unknown_sources" -> R.string.factor_lock_unknown_sources
        "lock_add_user" -> R.string.factor_lock_add_user
        "lock_adb" -> R.string.factor_lock_adb
        "lock_vpn" -> R.string.factor_lock_vpn
        else -> R.string.rules_factors
    }

/** One tappable factor row: glyph, label, status line, faint chevron. */
@Composable
internal fun FactorRow(
    entity: FactorTermEntity,
    label: String,
    zone: String,
    nowMs: Long,
    position: GroupedPosition,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A row's visual state follows from the entity's lifetime, lock and enabled flags at nowMs.
    val colors = ObtalioTheme.colors
    // Computed once and shared by the status line, tint and glyph, so all three agree for the same
    // nowMs.
    val locked = entity.isLocked(nowMs)
    // Checked in order, so the first match wins. A lifetime term reads "forever" even while
    // locked. A locked term without a server end time falls through to the enabled or off text.
    val status =
        when {
            entity.lifetime -> stringResource(R.string.factor_on_forever)
            locked && entity.lockedUntilServer != null ->
                stringResource(R.string.factor_on_until, UiFormats.dateTime(entity.lockedUntilServer, zone))
            entity.enabled -> stringResource(R.string.factor_on_optional)
            else -> stringResource(R.string.factor_off)
        }
    // The lock tint outranks enabled, so a locked and enabled term shows the commit color, not the
    // success color.
    val tint =
        when {
            locked -> colors.commit
            entity.enabled -> colors.success
            else -> MaterialTheme.colorScheme.onSurfaceVariant
        }
    val glyph = if (locked) Glyph.LOCK else Glyph.SHIELD
    Row(
        modifier =
        modifier
            .fillMaxWidth()
            .groupedItem(position, inset = FACTOR_DIVIDER_INSET)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = Spacing.rowPaddingHorizontal, vertical = Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconPlate(glyph = glyph, tint = tint)
        Spacer(Modifier.width(ROW_GAP))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(
                text = label,
                style = ObtalioTheme.textStyles.rowTitle,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Text(text = status, style = ObtalioTheme.textStyles.caption, color = tint)
        }
        // Keeps the chevron clear of long labels, which wrap inside the weighted column.
        Spacer(Modifier.width(Spacing.xs))
        GlyphIcon(Glyph.CHEVRON, tint = colors.glyphFaint, size = CHEVRON)
    }
}

/** Loading placeholder laid out like a rule row: icon badge, gap, and two text bars. */
@Composable
internal fun SkeletonRow(position: GroupedPosition) {
    // One color serves the icon badge and, through SkeletonBar, the text bars, so placeholders
    // read as one tone.
    val color = MaterialTheme.colorScheme.surfaceContainerHigh
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .groupedItem(position, ROW_DIVIDER_INSET)
            .padding(horizontal = Spacing.rowPaddingHorizontal, vertical = Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Corner radius is ROW_ICON times 0.3; a 40dp icon would get 12dp corners.
        Box(
            modifier = Modifier
                .size(ROW_ICON)
                .clip(RoundedCornerShape(ROW_ICON * SKELETON_CORNER))
                .background(color),
        )
        Spacer(Modifier.width(ROW_GAP))
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
            // The longer title bar over the shorter description bar imitates a row's title and
            // status lines.
            SkeletonBar(width = SKELETON_TITLE)
            SkeletonBar(width = SKELETON_LINE)
        }
    }
}

/** Placeholder for app row [index] of [SKELETON_ROWS] while the installed apps are unknown. */
@Composable
private fun AppPlaceholderRow(index: Int) = SkeletonRow(groupedPosition(index, SKELETON_ROWS))

/**
 * A fixed-width, 10dp-high rounded bar, using the same surface tone as the skeleton icon.
 */
@Composable
private fun SkeletonBar(width: Dp) {
    Box(
        modifier = Modifier
            .size(width = width, height = SKELETON_BAR)
            .clip(RoundedCornerShape(Shapes.xs))
            .background(MaterialTheme.colorScheme.surfaceContainerHigh),
    )
}

// Shows the sheet for the current OpenSheet and wires its callbacks to the view models.
@Composable
private fun RuleSheetHost(
    sheet: OpenSheet, state: RulesUiState, model: RulesViewModel,
    internetModel: InternetFilterViewModel, onClose: () -> Unit, onSheet: (OpenSheet) -> Unit,
) {
    // The uninstall action is offered only when the model allows it for the app;
    // the check runs each time the gate is asked for an app.
    val gated: (AppUi) -> (() -> Unit)? = remember(model, onSheet) {
        { appUi ->
            if (model.canUninstall(appUi.packageName)) {
                { onSheet(OpenSheet.ConfirmUninstall(appUi)) }
            } else null
        }
    }
    // Exactly one sheet or dialog is composed for the current case. Each callback sets a new case
    // through onSheet or resets to None through onClose.
    when (sheet) {
        // A site rule has no package to uninstall, so the row is withheld there.
        is OpenSheet.Action ->
            AppActionSheet(
                sheet.app,
                sheet.rule,
                onClose,
                remember(onSheet, sheet) { { onSheet(OpenSheet.Limit(sheet.app, null)) } },
                remember(onSheet, sheet) { { onSheet(OpenSheet.BlockApp(sheet.app)) } },
                remember(onSheet, sheet) {
                    {
                        // The edit path depends on the rule. No rule opens a fresh block sheet. A
                        // limit rule opens Limit with the rule as existing. Any other rule opens
                        // EditBlock.
                        val rule = sheet.rule
                        if (rule == null) {
                            onSheet(OpenSheet.BlockApp(sheet.app))
                        } else {
                            onSheet(if (rule.isLimit) OpenSheet.Limit(sheet.app, rule) else OpenSheet.EditBlock(sheet.app, rule))
                        }
                    }
                },
                remember(model, onClose, sheet) { { sheet.rule?.let(model::deleteRule); onClose() } },
                if (sheet.rule?.isSite == true) null else gated(sheet.app),
            )
        // No delete on a locked rule.
        is OpenSheet.Locked ->
            LockedRuleSheet(
                sheet.rule,
                state.zone,
                onClose,
                // Hidden entirely for a site rule (no package to uninstall).
                if (sheet.rule.isSite) null else gated(
                    state.apps.firstOrNull { it.packageName == sheet.rule.target }
                        ?: AppUi(sheet.rule.target, sheet.rule.label, sheet.rule.iconPng),
                ),
            )
        is OpenSheet.Refused ->
            PlatformRefusedSheet(
                sheet.app,
                onClose,
                gated(sheet.app),
            )
        is OpenSheet.ConfirmUninstall ->
            ObtalioDialog(
                onDismiss = onClose,
                confirmButton = { uninstallAction(model, sheet, onClose) },
                dismissButton = { cancelAction(onClose) },
                title = { uninstallConfirmText(sheet) },
            )
        is OpenSheet.Limit ->
            LimitSheet(
                sheet.app, sheet.existing, state.zone, state.nowMs, onClose,
                onSave = remember(model, onClose, sheet) { { minutes, mandatory, lockDays -> if (sheet.existing != null) model.patchLimit(sheet.existing, minutes, mandatory, lockDays) else model.createLimit(sheet.app.packageName, minutes, mandatory, lockDays); onClose() } },
            )
        is OpenSheet.BlockApp ->
            BlockSheet(
                app = sheet.app,
                zone = state.zone,
                nowMs = state.nowMs,
                onClose = onClose,
                normalise = remember(model) { { s -> model.normaliseDomain(s) } },
                onBlockApp = remember(model, sheet, onClose) { { term, hours -> createBlockAppAndClose(model, sheet, onClose, term, hours) } },
                onBlockSite = remember(onClose) { { _, _ -> onClose() } },
            )
        is OpenSheet.EditBlock ->
            BlockSheet(
                app = sheet.app,
                zone = state.zone,
                nowMs = state.nowMs,
                onClose = onClose,
                normalise = remember(model) { { s -> model.normaliseDomain(s) } },
                onBlockApp = remember(model, sheet, onClose) { { term, hours -> editBlockAppAndClose(model, sheet, onClose, term, hours) } },
                onBlockSite = remember(model, sheet, onClose) { { domain, term -> editBlockAndClose(model, sheet, onClose, domain, term) } },
                rule = sheet.rule,
            )
        is OpenSheet.Network ->
            FactorSheet(
                term        = sheet.choice.asTerm(),
                title       = sheet.choice.localName(),
                badge       = stringResource(R.string.rules_network),
                zone        = state.zone,
                nowMs       = state.nowMs,
                onClose     = onClose,
                onCommit    = remember(internetModel, sheet, onClose) {
                    { enabled, term -> setNetworkAndClose(internetModel, sheet, onClose, enabled, term) }
                },
            )
        // A single factor term's sheet.
        is OpenSheet.Factor ->
            FactorSheet(
                term        = sheet.term,
                title       = stringResource(factorLabel(sheet.term.factor)),
                zone        = state.zone,
                nowMs       = state.nowMs,
                onClose     = onClose,
                onCommit    = remember(model, sheet, onClose) {
                    { enabled, term -> setFactorAndClose(model, sheet, onClose, enabled, term) }
                },
            )
        // Package picker: one package opens its own sheet (locked, existing rule
        // or a new block); several packages open one grouped block sheet.
        OpenSheet.AddPackage ->
            PackageEntrySheet(
                selfPackage = model.selfPackage,
                onClose = onClose,
                onApps = remember(state, onSheet) { { packages ->
                    if (packages.size > 1) {
                        // Two or more packages skip the per-package checks and go straight to one
                        // shared block sheet.
                        onSheet(OpenSheet.BlockMany(packages))
                    } else {
                        // single() throws NoSuchElementException on an empty list, and this branch
                        // is reached for any size up to one.
                        val pkg = packages.single()
                        val appUi = state.apps.firstOrNull { it.packageName == pkg }
                            ?: AppUi(pkg, pkg, null)
                        // Site rules are skipped, so a domain target that equals the package
                        // string is not taken as the app's rule.
                        val existing = state.rules.firstOrNull { !it.isSite && it.target == pkg }
                        // The lock check comes first, so a locked rule opens the read-only Locked
                        // sheet rather than the action sheet.
                        onSheet(when {
                            // isLocked is evaluated at the UI state's nowMs, the same clock the
                            // rows use.
                            existing != null && existing.isLocked(state.nowMs) ->
                                OpenSheet.Locked(existing)
                            // An unlocked existing rule opens the action sheet; with no rule at
                            // all, the package goes to a new block sheet.
                            existing != null -> OpenSheet.Action(appUi, existing)
                            else -> OpenSheet.BlockApp(appUi)
                        })
                    }
                } },
            )
        // Site entry: no app is involved (app = null).
        OpenSheet.AddSite ->
            BlockSheet(
                app = null,
                zone = state.zone,
                nowMs = state.nowMs,
                onClose = onClose,
                normalise = remember(model) { { s -> model.normaliseDomain(s) } },
                // No app here, so the per-app callback only closes the sheet.
                onBlockApp = remember(onClose) { { _, _ -> onClose() } },
                onBlockSite = remember(model, onClose) { { domain, term ->
                    model.createBlockSite(domain, term); onClose()
                } },
                onBlockSites = remember(model, onClose) { { domains, term ->
                    model.createBlockSites(domains, term); onClose()
                } },
            )
        // Several packages share one block sheet, headed by the app count.
        is OpenSheet.BlockMany -> {
            // The count is passed twice: once to pick the plural form and once, as a string, as
            // the format argument.
            val header = pluralStringResource(
                R.plurals.apps_count, sheet.packages.size, sheet.packages.size.toString(),
            )
            // This AppUi carries only the header as its label. onBlockApp creates the blocks from
            // sheet.packages, not from its empty package name.
            BlockSheet(
                app = AppUi("", header, null),
                zone = state.zone,
                nowMs = state.nowMs,
                onClose = onClose,
                normalise = remember(model) { { s -> model.normaliseDomain(s) } },
                onBlockApp = remember(model, sheet, onClose) { { term, hours ->
                    model.createBlockApps(sheet.packages, term, hours); onClose()
                } },
                onBlockSite = remember(onClose) { { _, _ -> onClose() } },
            )
        }
        // None composes nothing, so no sheet is open.
        OpenSheet.None -> Unit
    }
}

// Helpers behind the rule sheet's buttons and actions, and the small state readers and
// writers used by the screen and its content.

private fun onConfirmUninstallClick(onOpenSheet: (OpenSheet) -> Unit, ui: AppUi) {
    // Opens the uninstall confirmation for the given app.
    onOpenSheet(OpenSheet.ConfirmUninstall(ui))
}

/**
 * The cast requires an Action sheet; any other case throws ClassCastException.
 */
private fun onLimitClick(onOpenSheet: (OpenSheet) -> Unit, openSheet: OpenSheet) =
    onOpenSheet(OpenSheet.Limit((openSheet as OpenSheet.Action).app, null))

/**
 * Same cast rule as onLimitClick; it opens a new block sheet for the action sheet's app.
 */
private fun onBlockClick(onOpenSheet: (OpenSheet) -> Unit, openSheet: OpenSheet) =
    onOpenSheet(OpenSheet.BlockApp((openSheet as OpenSheet.Action).app))

/**
 * The cast requires a ConfirmUninstall case; the app label fills the confirmation text.
 */
@Composable
internal fun uninstallConfirmText(openSheet: OpenSheet) =
    Text(stringResource(R.string.app_uninstall_confirm, (openSheet as OpenSheet.ConfirmUninstall).app.label))

/**
 * Asks the model to uninstall first, then closes, so the request is made before the sheet state
 * resets to None.
 */
@Composable
internal fun uninstallAction(model: RulesViewModel, openSheet: OpenSheet, close: () -> Unit) =
    TextAction(
        label = stringResource(R.string.app_uninstall), onClick = {
            model.uninstall((openSheet as OpenSheet.ConfirmUninstall).app)
            close()
        },
        color = ObtalioTheme.colors.danger,
    )

/**
 * Only closes; no model call is made.
 */
@Composable
internal fun cancelAction(close: () -> Unit) =
    TextAction(label = stringResource(R.string.common_cancel), onClick = close)

/**
 * Creates an app block from the BlockApp case's package name with the chosen term and optional
 * hours, then closes.
 */
private fun createBlockAppAndClose(
    model: RulesViewModel,
    openSheet: OpenSheet,
    close: () -> Unit,
    term: BlockTerm,
    hours: BlockHours?,
) {
    // Throws ClassCastException if the open case is not BlockApp.
    model.createBlockApp((openSheet as OpenSheet.BlockApp).app.packageName, term, hours)
    close()
}

/**
 * Applies the new term and hours to the rule held by the EditBlock case, then closes.
 */
private fun editBlockAppAndClose(
    model: RulesViewModel,
    openSheet: OpenSheet,
    close: () -> Unit,
    term: BlockTerm,
    hours: BlockHours?,
) {
    // The rule comes from the open case, not from the sheet's callback arguments.
    model.editBlockApp((openSheet as OpenSheet.EditBlock).rule, term, hours)
    close()
}

/**
 * domain is never read. The model call takes only the rule and the term.
 */
private fun editBlockAndClose(
    model: RulesViewModel,
    openSheet: OpenSheet,
    close: () -> Unit,
    @Suppress("UNUSED_PARAMETER") domain: String,
    term: BlockTerm,
) {
    // Requires an EditBlock case; only its rule and the new term reach the model.
    model.editBlock((openSheet as OpenSheet.EditBlock).rule, term)
    close()
}

/**
 * Routes a network sheet commit to the internet-filter view model, not the rules view model.
 */
private fun setNetworkAndClose(
    model: InternetFilterViewModel,
    openSheet: OpenSheet,
    close: () -> Unit,
    enabled: Boolean,
    term: BlockTerm,
) {
    // The choice comes from the Network case; enabled and term come from the sheet.
    model.set((openSheet as OpenSheet.Network).choice, enabled, term)
    close()
}

/**
 * Commits a factor sheet by the term's factor key, then closes.
 */
private fun setFactorAndClose(
    model: RulesViewModel,
    openSheet: OpenSheet,
    close: () -> Unit,
    enabled: Boolean,
    term: BlockTerm,
) {
    // Only the factor key is passed; the model receives the enabled flag and term from the sheet.
    model.setFactor((openSheet as OpenSheet.Factor).term.factor, enabled, term)
    close()
}

/**
 * Creates blocks for every package in the BlockMany case, using the same term and hours for each.
 */
private fun createBlockAppsAndClose(
    model: RulesViewModel,
    openSheet: OpenSheet,
    close: () -> Unit,
    term: BlockTerm,
    hours: BlockHours?,
) {
    // Throws ClassCastException if the open case is not BlockMany.
    model.createBlockApps((openSheet as OpenSheet.BlockMany).packages, term, hours)
    close()
}

/**
 * Thin accessors over State and MutableState. Each one reads or writes value directly, with no
 * other logic.
 */
private fun State<RulesUiState>.uiState(): RulesUiState = value

private fun State<String?>.saveMessage(): String? = value

private fun State<InternetFilterState>.filterState(): InternetFilterState = value

private fun State<String?>.modeTitle(): String? = value

private fun State<Boolean>.factorsUpdating(): Boolean = value

private fun MutableState<OpenSheet?>.writeSheet(value: OpenSheet?) {
    this.value = value
}

private fun MutableState<RulesTab>.writeRulesTab(value: RulesTab) {
    this.value = value
}

private fun MutableState<RulesFilter>.writeRulesFilter(value: RulesFilter) {
    this.value = value
}

private fun MutableState<String?>.writeAppQuery(value: String?) {
    this.value = value
}

private fun MutableState<String?>.writeLimitAppQuery(value: String?) {
    this.value = value
}

private fun MutableState<String?>.writeRulesQuery(value: String?) {
    this.value = value
}
