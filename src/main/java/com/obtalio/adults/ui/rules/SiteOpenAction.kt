package com.obtalio.adults.ui.rules

import com.obtalio.adults.ui.model.AppUi
import com.obtalio.adults.ui.model.RuleUi

/**
 * Opens the sheet for a site rule row. A locked row opens the locked sheet;
 * otherwise the settings sheet builds over the row's own target — the [AppUi]
 * here is a carrier for `target`, not a real installed app.
 */
internal class SiteOpenAction(
    private val onOpen: (OpenSheet) -> Unit,
    private val rule: RuleUi,
    private val state: RulesUiState,
) : () -> Unit {
    override fun invoke() = onOpen(
        if (rule.isLocked(state.nowMs)) {
            OpenSheet.Locked(rule)
        } else {
            OpenSheet.Action(AppUi(rule.target, rule.label, null), rule)
        },
    )
}
