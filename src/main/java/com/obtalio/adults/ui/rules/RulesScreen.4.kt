package com.obtalio.adults.ui.rules

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import com.obtalio.adults.R
import com.obtalio.adults.ui.components.RULE_ROW_GAP
import com.obtalio.adults.ui.components.RuleListRow
import com.obtalio.adults.ui.components.listItemMotion
import com.obtalio.core.design.Spacing
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.components.Glyph
import com.obtalio.core.design.components.GroupedPosition
import com.obtalio.core.design.components.IconPlate
import com.obtalio.core.design.components.groupedItem
import com.obtalio.core.design.components.groupedPosition

private val ROW_GAP = RULE_ROW_GAP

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
    val sites = state.rules.filter { it.isSite }
    if (sites.isNotEmpty()) {
        searchItem(query, onQuery, R.string.rules_search_site)
    }

    // Loose add row above the group.
    item(key = "add-site") {
        AddRow(label = stringResource(R.string.sites_add), onClick = remember(onOpen) { { onOpen(OpenSheet.AddSite) } })
    }
    item(key = "group-gap") { Spacer(Modifier.height(Spacing.sm)) }

    // This check comes after the add row, so adding a site is still offered when there are none
    // yet. The search field above was skipped in that case.
    if (sites.isEmpty()) {
        item(key = "empty") { EmptyState(R.string.rules_sites_empty_title, R.string.rules_sites_empty_body) }
        return
    }

    // The trimmed query is used, and an empty or blank query matches every target, so all site
    // rules show.
    val filteredSites = sites.filter { it.target.contains(query.trim(), ignoreCase = true) }

    // An empty result here means the query matched nothing, so the no-match item shows instead of
    // the empty state.
    if (filteredSites.isEmpty()) noMatchItem() else
        items(
            count = filteredSites.size,
            key = { i -> filteredSites[i].id },
        ) { i ->
            val ui = filteredSites[i]
            // Position is taken within the filtered list, so group corners follow the visible
            // rows.
            RuleListRow(
                { IconPlate(Glyph.GLOBE) },
                ui.target,
                ui,
                state.zone,
                state.nowMs,
                groupedPosition(i, filteredSites.size),
                remember(onOpen, ui, state) { { onOpen(OpenSheet.EditRule(ui)) } },
                listItemMotion(),
            )
        }
}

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
    // With no factors, neither the search field nor any add row is shown.
    if (state.factors.isEmpty()) {
        item(key = "empty") { EmptyState(R.string.rules_factors_empty_title, R.string.rules_factors_empty_body) }
        return
    }

    searchItem(query, onQuery, R.string.rules_search_factor)

    val filteredFactors = state.factors.filter { term ->
        val name = names[term.factor] ?: term.factor
        name.contains(query.trim(), ignoreCase = true)
    }

    if (filteredFactors.isEmpty()) noMatchItem() else
        items(count = filteredFactors.size, key = { i -> filteredFactors[i].factor }) { i ->
        val entity = filteredFactors[i]
        FactorRow(
            entity,
            names[entity.factor] ?: stringResource(factorLabel(entity.factor)),
            state.zone,
            state.nowMs,
            groupedPosition(i, filteredFactors.size),
            remember(onOpen, entity) { { onOpen(OpenSheet.EditFactor(entity)) } },
            listItemMotion(),
        )
    }
}
