package com.obtalio.adults.ui.rules

import com.obtalio.adults.ui.model.AppUi
import com.obtalio.adults.ui.model.RuleUi

/**
 * Rows for the app rules whose app is not installed on the phone.
 * Site rules are left out. A blank label falls back to the package name,
 * and the rows are sorted by label.
 */
object AbsentRuleRows {

    fun of(rules: List<RuleUi>, installed: List<AppUi>): List<AppUi> {
        // A set makes each membership test constant time, however many apps are installed.
        val onPhone = installed.mapTo(HashSet()) { it.packageName }

        // Two rules for the same package give two rows; nothing here removes duplicates.
        return rules
            .filter { !it.isSite && it.target !in onPhone }
            .map { rule ->
                AppUi(
                    packageName = rule.target,
                    label = rule.label.ifBlank { rule.target },
                    iconPng = rule.iconPng,
                )
            }
            .sortedBy { it.label }
    }
}
