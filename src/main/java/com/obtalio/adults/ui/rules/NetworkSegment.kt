/*
 * Adds the network filter choices to a lazy list. With no choices it shows one loading or empty
 * row. Otherwise it shows a search field, then the choices whose name holds the query, grouped
 * under one header per kind. Each choice is a FactorRow whose open action is remembered per choice
 * and callback, so recomposition reuses the same action object. The search and no-match rows are
 * separate LazyListScope extensions with fixed keys.
 */
package com.obtalio.adults.ui.rules

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import com.obtalio.adults.R
import com.obtalio.adults.ui.components.listItemMotion
import com.obtalio.core.design.Spacing
import com.obtalio.core.design.components.EmptyState
import com.obtalio.core.design.components.Glyph
import com.obtalio.core.design.components.LoadingBlock
import com.obtalio.core.design.components.SectionHeader
import com.obtalio.core.design.components.ObtalioSearchField
import com.obtalio.core.design.components.groupedPosition
import com.obtalio.core.network.dto.NetworkChoiceView

// The network filter segment of the list, with its search field, its empty and no-match rows,
// and the lookup of a choice's local name.
internal fun LazyListScope.networkSegment(
    state: RulesUiState,
    internetState: InternetFilterState,
    arabic: Boolean,
    query: String,
    onQuery: (String) -> Unit,
    onOpen: (OpenSheet) -> Unit,
) {
    // With no choices at all, the search field is left out.
    if (internetState.choices.isEmpty()) {
        // Loading and empty share this one keyed row, so the row keeps its identity when loading
        // ends with nothing to show.
        item(key = "empty") {
            if (internetState.loading) LoadingBlock() else EmptyState(stringResource(R.string.filter_unavailable),
                icon = Glyph.SHIELD)
        }
        return
    }
    // The field appears before the no-match check, so it stays on screen to edit when nothing
    // matches.
    searchItem(query, onQuery, R.string.rules_search_network)
    // A blank or all-space query trims to "", which every name contains, so the whole list shows
    // until something is typed.
    val matched = internetState.choices.filter {
        (if (arabic) it.nameAr else it.nameEn).contains(query.trim(), ignoreCase = true)
    }
    // Returning here keeps every section header out when the query matches no choice.
    if (matched.isEmpty()) {
        noMatchItem()
        return
    }
    // Sections always appear in this fixed order, and a choice whose kind is none of these four
    // never shows.
    listOf("content" to R.string.filter_content, "app" to R.string.filter_apps,
        "search" to R.string.filter_search, "parts" to R.string.filter_parts).forEach { (kind, label) ->
        val entries = matched.filter { it.kind == kind }
        // A kind with no matches is skipped whole, header included.
        if (entries.isEmpty()) return@forEach
        item(key = "network-$kind") {
            SectionHeader(stringResource(label), Modifier.padding(top = Spacing.sm, bottom = Spacing.xs))
        }
        // Keys must be unique across the whole lazy list, so two choices sharing a key would
        // throw. Position is counted within this kind's group, not the whole list.
        itemsIndexed(entries, key = { _, e -> "network-${e.key}" }) { index, view ->
            FactorRow(view.asTerm(), view.localName(), state.zone, state.nowMs,
                groupedPosition(index, entries.size), remember(onOpen, view) { NetworkOpenAction(onOpen, view) },
                listItemMotion())
        }
    }
}

internal fun LazyListScope.searchItem(query: String, onQuery: (String) -> Unit, placeholder: Int) {
    item(key = "search") {
        // The placeholder is a string resource id, resolved inside the item.
        ObtalioSearchField(query, onQuery, stringResource(placeholder), Modifier.padding(top = Spacing.xs, bottom = Spacing.sm))
    }
}

internal fun LazyListScope.noMatchItem() {
    // This reuses the "empty" key, which works because the early return above keeps both from
    // being emitted together.
    item(key = "empty") {
        EmptyState(stringResource(R.string.empty_rules_search_body), icon = Glyph.SEARCH)
    }
}

/**
 * Only the first configured locale's language is checked, and every language but Arabic gets the
 * English name: "fr" reads nameEn.
 */
@Composable internal fun NetworkChoiceView.localName(): String =
    if (LocalConfiguration.current.locales[0].language == "ar") nameAr else nameEn
