package com.obtalio.adults.ui.rules

/**
 * The Rules screen's actions, bundled so the screen passes this one value down to
 * its chrome instead of loose lambdas. [onRefresh] is optional.
 */
internal data class RulesActions(
    val onQuery: (String) -> Unit,
    val onOpen: (OpenSheet) -> Unit,
    val onDismissToast: () -> Unit,
    val onRefresh: (() -> Unit)? = null,
)
