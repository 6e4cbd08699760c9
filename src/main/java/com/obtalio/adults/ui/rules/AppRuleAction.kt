package com.obtalio.adults.ui.rules

import com.obtalio.adults.ui.model.AppUi
import com.obtalio.adults.ui.model.RuleUi

/**
 * Opens the sheet for an app: locked when its rule is currently locked, refused
 * when the platform refuses the app, the settings sheet otherwise.
 */
internal class AppRuleAction(
    private val onOpen: (OpenSheet) -> Unit,
    private val rule: RuleUi?,
    private val state: RulesUiState,
    private val app: AppUi,
) : () -> Unit {
    override fun invoke() = onOpen(
        when {
            // A locked rule takes priority over a platform refusal; apps with no rule skip the
            // lock check.
            rule != null && rule.isLocked(state.nowMs) -> OpenSheet.Locked(rule)
            app.platformRefused -> OpenSheet.Refused(app)
            else -> OpenSheet.Action(app, rule)
        },
    )
}
