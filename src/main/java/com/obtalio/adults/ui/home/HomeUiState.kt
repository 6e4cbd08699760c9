package com.obtalio.adults.ui.home

import com.obtalio.adults.ui.model.DayTotals
import com.obtalio.adults.ui.model.RuleUi
import com.obtalio.core.engine.model.AdultState
import com.obtalio.core.engine.model.SessionSnapshot

/**
 * One immutable frame for the Home screen. A pure value so every state
 * renders from a constructed instance.
 */
data class HomeUiState(
    val loading: Boolean = true,
    val online: Boolean = true,
    val zone: String = "Africa/Cairo",
    /** Epoch ms of the tick this frame was built at. */
    val nowMs: Long = 0L,
    val state: AdultState? = null,

    // Status hero.
    val chip: SubscriptionChip = SubscriptionChip.OFF,
    val chipDays: Int = 0,
    val daysLeft: Int? = null,
    val lifetime: Boolean = false,
    val daysProtected: Int? = null,
    val periodFraction: Float? = null,
    val action: HomeAction = HomeAction.NONE,

    // Session visibility.
    val session: SessionSnapshot? = null,
    val sessionDurationMs: Long = 0L,

    // Sleep detail.
    val sleepEnabled: Boolean = false,
    val sleepActive: Boolean = false,
    val sleepStartMin: Int? = null,
    val sleepEndMin: Int? = null,

    // Day summary.
    val totals: DayTotals = DayTotals(),
    val rules: List<RuleUi> = emptyList(),
)
