/*
 * State read by ReferralScreen: figures stay null until loaded, loadFailed marks a failed load,
 * and claim starts Idle.
 */
package com.obtalio.adults.ui.account

import com.obtalio.core.design.components.ReferralClaimPhase
import com.obtalio.core.design.components.ReferralFigures

data class ReferralUiState(
    val figures: ReferralFigures? = null,
    val loadFailed: Boolean = false,
    val claim: ReferralClaimPhase = ReferralClaimPhase.Idle,
)
