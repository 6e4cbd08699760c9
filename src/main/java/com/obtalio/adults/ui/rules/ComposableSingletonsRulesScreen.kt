/*
 * Holds the rules screen's fixed composable lambdas as fields of one object, so every use shares
 * the same instances across recompositions. Most are lazy-list item content: card-gap spacers, a
 * placeholder row, and empty states for the filter, search, sites and factors lists. One draws a
 * globe icon plate.
 */
package com.obtalio.adults.ui.rules

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.obtalio.adults.R
import com.obtalio.core.design.Spacing
import com.obtalio.core.design.components.EmptyState
import com.obtalio.core.design.components.Glyph
import com.obtalio.core.design.components.IconPlate
import com.obtalio.core.design.components.groupedPosition

/**
 * Composable lambdas of the rules screen, held once so every recomposition
 * reuses the same instances.
 */
public object ComposableSingletonsRulesScreen {
    /**
     * Same spacer content as two later fields, yet each field is its own separate instance.
     */
    internal val `lambda$_375600918`: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(Spacing.cardGap))
    }

    /**
     * Passes the item index with a fixed count of 6 to groupedPosition, and SkeletonRow receives
     * the result.
     */
    internal val `lambda$_1670040609`: @Composable LazyItemScope.(Int) -> Unit = { index ->
        SkeletonRow(groupedPosition(index, 6))
    }

    /**
     * Empty state for a filter with no matches, while the search one further down shares the
     * SEARCH glyph.
     */
    internal val `lambda$1064459697`: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            stringResource(id = R.string.empty_rules_filter_body),
            icon = Glyph.SEARCH
        )
    }

    internal val `lambda$932135952`: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(Spacing.cardGap))
    }

    internal val `lambda$_749008339`: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(Spacing.cardGap))
    }

    internal val `lambda$1120149384`: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            stringResource(id = R.string.empty_sites),
            icon = Glyph.GLOBE
        )
    }

    /**
     * Unlike the others it has no LazyItemScope receiver, so it fits a plain composable slot,
     * sized by ROW_ICON.
     */
    internal val `lambda$1444225373`: @Composable () -> Unit = {
        IconPlate(Glyph.GLOBE, Modifier.size(ROW_ICON))
    }

    internal val `lambda$_1079837991`: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            stringResource(id = R.string.factors_empty),
            icon = Glyph.SHIELD
        )
    }

    internal val `lambda$_2139633771`: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            stringResource(id = R.string.empty_rules_search_body),
            icon = Glyph.SEARCH
        )
    }
}
