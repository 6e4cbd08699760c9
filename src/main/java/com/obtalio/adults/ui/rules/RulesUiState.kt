package com.obtalio.adults.ui.rules

import com.obtalio.adults.ui.model.AppUi
import com.obtalio.adults.ui.model.RuleUi
import com.obtalio.core.data.db.entity.FactorTermEntity

/**
 * The whole rules screen state.
 *
 * [nowMs] is the screen's notion of now, handed in with the state so the composable
 * only reads a value it was given.
 */
data class RulesUiState(
    val loading: Boolean = true,
    val zone: String = "Africa/Cairo",
    val nowMs: Long = 0L,
    val apps: List<AppUi> = emptyList(),
    val rules: List<RuleUi> = emptyList(),
    /** Whether [apps] is known to be complete. */
    val appsKnown: Boolean = false,
    /** The security-factor terms. */
    val factors: List<FactorTermEntity> = emptyList(),
)
