package com.obtalio.adults.ui.rules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import com.obtalio.adults.R
import com.obtalio.core.design.Spacing
import com.obtalio.core.design.components.PullToRefresh
import com.obtalio.core.design.components.ScreenTitle
import com.obtalio.core.design.components.SegmentRow
import com.obtalio.core.design.components.ObtalioToastHost
import com.obtalio.core.design.components.navBarClearance

@Composable
fun RulesContent(
    state: RulesUiState,
    query: String,
    toast: String?,
    actions: RulesActions,
    modifier: Modifier = Modifier,
    initialTab: RulesTab = RulesTab.APPS,
    refreshing: Boolean = false,
    internetFilter: InternetFilterState = InternetFilterState(),
) {
    // Saved across configuration changes, so initialTab only applies on first composition; a later
    // initialTab value is ignored.
    val selectedTab = rememberSaveable { mutableStateOf(initialTab) }
    val appFilter = rememberSaveable { mutableStateOf(RulesFilter.ALL) }
    val unknown = stringResource(R.string.app_unknown)
    // Draft inputs live here, above the LazyColumn, so typed text survives list items leaving
    // composition and configuration changes.
    val newSite = rememberSaveable { mutableStateOf("") }
    val newFactor = rememberSaveable { mutableStateOf("") }
    val newRestrictionName = rememberSaveable { mutableStateOf("") }
    // If two factors share a key, associate keeps the last one's title.
    val factorTitles = state.factors.associate { it.factor to stringResource(factorLabel(it.factor)) }
    // Only the first configured locale is checked, by language code alone.
    val isArabic = LocalConfiguration.current.locales[0].language == "ar"

    // The Box lets the toast host overlay the column; it is drawn last, so it sits on top.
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

        PullToRefresh(
            refreshing = refreshing,
            onRefresh = actions.onRefresh,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(top = Spacing.sm, bottom = Spacing.md + navBarClearance()),
        ) { rulesListItems(
            state = state,
            query = query,
            unknown = unknown,
            actions = actions,
            factorTitles = factorTitles,
            internetFilter = internetFilter,
            isArabic = isArabic,
            selectedTab = selectedTab,
            appFilter = appFilter,
            newSite = newSite,
            newFactor = newFactor,
            newRestrictionName = newRestrictionName,
        ) }
        }
    }
    ObtalioToastHost(
        message = toast,
        onDismiss = actions.onDismissToast,
        bottomInset = navBarClearance(),
    )
    }
}

private fun MutableState<RulesTab>.selectedTab(): RulesTab = value

private fun MutableState<RulesTab>.setSelectedTab(tab: RulesTab) {
    value = tab
}
