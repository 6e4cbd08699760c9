package com.obtalio.adults.ui.model

import com.obtalio.core.design.components.visibleAppLabel

/**
 * The rule list's names — what a rule is called, and the order the rules are listed in.
 */
object RuleAppNames {

    /**
     * Limits first, then by name: sites by their target, apps by their visible label.
     * Apps without a visible label sort last.
     */
    val ORDER: Comparator<RuleUi> = compareByDescending<RuleUi> { it.isLimit }
        .thenBy(nullsLast(naturalOrder())) {
            // Sorting isLimit descending puts limits first. Names compare case-sensitively, so
            // "Zoom" sorts before "alarm". A null label goes to the end.
            if (it.isSite) it.target else visibleAppLabel(it.target, it.label)
        }

    /** The name to show for [target], falling back to the raw target when no label is visible. */
    fun label(target: String, installedLabel: String?, rememberedName: String?): String =
        visibleAppLabel(target, installedLabel, rememberedName) ?: target

    /**
     * For every target whose installed label gives a visible name, that name keyed by target.
     * Targets without one are left out.
     */
    fun worthRemembering(
        targets: Collection<String>,
        installedLabel: (String) -> String?,
    ): Map<String, String> =
        targets.mapNotNull { target ->
            visibleAppLabel(target, installedLabel(target))?.let { target to it }
        }.toMap()
}
