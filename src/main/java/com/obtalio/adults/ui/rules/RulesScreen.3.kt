package com.obtalio.adults.ui.rules

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.obtalio.adults.R
import com.obtalio.adults.ui.components.RuleListRow
import com.obtalio.adults.ui.components.listItemMotion
import com.obtalio.adults.ui.model.AppUi
import com.obtalio.adults.ui.model.RuleUi
import com.obtalio.core.design.Spacing
import com.obtalio.core.design.components.AppIcon
import com.obtalio.core.design.components.ChoiceChips
import com.obtalio.core.design.components.ObtalioSearchField
import com.obtalio.core.design.components.groupedPosition

// region Tab contents

/** Routes the selected tab's segment into the list. */
private fun LazyListScope.rulesContent(
    state: RulesUiState,
    query: String,
    unknownApp: String,
    actions: RulesActions,
    names: Map<String, String>,
    internetState: InternetFilterState,
    warningsConfirmed: Boolean,
    tabState: MutableState<RulesTab>,
    filterState: MutableState<RulesFilter>,
    siteQueryState: MutableState<String>,
    factorQueryState: MutableState<String>,
    networkQueryState: MutableState<String>,
) {
    // Writes through these delegates go into the caller's MutableState, so the segment lambdas
    // update the hoisted tab state.
    val tab by tabState
    var filter by filterState
    var siteQuery by siteQueryState
    var factorQuery by factorQueryState
    var networkQuery by networkQueryState
    when (tab) {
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
            state, internetState, warningsConfirmed, networkQuery, { networkQuery = it },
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
    item(key = "search") {
        ObtalioSearchField(
            query = query,
            onQueryChange = actions.onQuery,
            placeholder = stringResource(R.string.rules_search_app),
            modifier = Modifier.padding(top = Spacing.xs),
        )
    }
    item(key = "filters") {
        val labels = listOf(
            stringResource(R.string.rules_filter_all),
            stringResource(R.string.rules_filter_limited),
            stringResource(R.string.rules_filter_blocked),
        )
        // The chip index is the enum ordinal in both directions, so the labels above must stay in
        // RulesFilter declaration order: all, limited, blocked.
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
    item(key = "add-package") {
        AddRow(
            stringResource(R.string.rules_block_not_installed),
        ) { actions.onOpen(OpenSheet.AddPackage) }
    }
    item(key = "add-package-gap") {
        Spacer(Modifier.height(Spacing.md))
    }
    if (!state.appsKnown) {
        // Placeholder rows while the installed-apps list is not known.
        items(6) { AppPlaceholderRow() }
        // The search field, chips and add row stay visible, but no filtering runs until the list
        // is known.
        return
    }
    // If two rules share a target, the last one in state.rules wins.
    val rulesByTarget = state.rules.associateBy { it.target }
    // Rules whose package is missing from the installed-apps list, under the same search and filter.
    val ghosts = AbsentRuleRows.of(state.rules, state.apps)
        .filter { it.label.contains(query, ignoreCase = true) }
        .filter { app ->
            when (filter) {
                RulesFilter.ALL -> true
                // A package without a rule yields null here, so it matches neither LIMITED nor
                // BLOCKED and appears only under ALL.
                RulesFilter.LIMITED -> rulesByTarget[app.packageName]?.isLimit == true
                RulesFilter.BLOCKED -> rulesByTarget[app.packageName]?.isLimit == false
            }
        }
    // The label is replaced by the shown name first, so search and sorting use the displayed text,
    // including the unknownApp fallback.
    val shown = state.apps
        .map { it.copy(label = it.shownName(unknownApp)) }
        .filter { it.label.contains(query, ignoreCase = true) }
        .filter { app ->
            when (filter) {
                RulesFilter.ALL -> true
                RulesFilter.LIMITED -> rulesByTarget[app.packageName]?.isLimit == true
                RulesFilter.BLOCKED -> rulesByTarget[app.packageName]?.isLimit == false
            }
        }
        .sortedBy { it.label }
    // Absent-package rules alone are enough to skip the empty message.
    if (shown.isEmpty() && ghosts.isEmpty()) {
        item(key = "empty") {
            Text(
                text = stringResource(R.string.rules_empty_apps),
                modifier = Modifier.padding(top = Spacing.xl),
            )
        }
        return
    }
    // Ruled apps, together with the absent-package rules, come above the unruled ones;
    // each group is sorted by label.
    val ruledRows = (shown.filter { it.packageName in rulesByTarget } + ghosts)
        .sortedBy { it.label }
    // Both groups key rows by package name, so a package may appear in only one group. Unruled
    // rows exclude every package with a rule.
    appGroup(
        apps = ruledRows,
        rulesByTarget = rulesByTarget,
        state = state,
        onOpen = actions.onOpen,
    )
    // The gap appears only when both groups have rows.
    if (ruledRows.isNotEmpty() && shown.any { it.packageName !in rulesByTarget }) {
        item(key = "group-gap") {
            Spacer(Modifier.height(Spacing.sm))
        }
    }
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
    // The index and size are per group, so each group gets its own first and last row shapes.
    RuleListRow(
        leading = { AppIcon(app.packageName, app.iconPng) },
        title = app.label,
        rule = rule,
        zone = state.zone,
        nowMs = state.nowMs,
        position = groupedPosition(index, apps.size),
        onOpen = { onOpen(OpenSheet.Rule(app, rule, state.zone)) },
        modifier = listItemMotion(),
        skipped = app.platformRefused,
    )
}
