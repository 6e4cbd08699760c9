package com.obtalio.adults.ui.account

import com.obtalio.core.network.redemption.RedeemOutcome

/**
 * The redeem screen's phases: idle, a request in flight, then answered.
 * [Answered] carries the outcome.
 */
sealed interface RedeemPhase {
    data object Idle : RedeemPhase
    data object Working : RedeemPhase
    /**
     * Only this phase carries an outcome; Idle and Working hold no data.
     */
    data class Answered(val outcome: RedeemOutcome) : RedeemPhase
}
