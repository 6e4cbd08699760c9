/*
 * Keeps the referral screen's state in one StateFlow that both load and claim update with copy, so
 * each changes only its own fields. load fetches the summary and swaps in fresh figures. claim
 * moves the claim phase to Sending and submits the code. It then stores either Done with the
 * returned figures or a Refused phase carrying a caller-supplied message.
 */
package com.obtalio.adults.ui.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obtalio.adults.network.AdultsApi
import com.obtalio.core.design.components.ReferralClaimPhase
import com.obtalio.core.design.components.ReferralFigures
import com.obtalio.core.network.ApiCall
import com.obtalio.core.network.ApiResult
import com.obtalio.core.network.dto.ReferralSummaryDto
import com.obtalio.core.network.referral.ReferralCall
import com.obtalio.core.network.referral.ReferralClaimOutcome
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ReferralViewModel @Inject constructor(private val api: AdultsApi) : ViewModel() {

    /**
     * Only this class writes the state; the screen reads it through the read-only state below.
     */
    private val mutable = MutableStateFlow(ReferralUiState())
    val state: StateFlow<ReferralUiState> = mutable.asStateFlow()

    /**
     * Loads the referral summary. A failed load marks the screen empty only while no figures have been
     * loaded before.
     */
    fun load() {
        viewModelScope.launch {
            // Any result other than Success, whatever its kind, falls to the else branch and
            // leaves the current figures untouched.
            when (val result = ApiCall.execute { api.referral() }) {
                is ApiResult.Success -> mutable.update { it.copy(figures = result.value.toFigures(), loadFailed = false) }
                else -> mutable.update { it.copy(loadFailed = it.figures == null) }
            }
        }
    }

    /**
     * Redeems a referral code. A claim already being sent is not repeated; every refusal is shown with
     * the matching line from [messages].
     */
    fun claim(code: String, messages: ReferralMessages, onAccepted: () -> Unit) {
        // A second call while Sending returns without a request; Sending ends only when the
        // launched coroutine writes the final phase.
        if (mutable.value.claim == ReferralClaimPhase.Sending) return
        mutable.update { it.copy(claim = ReferralClaimPhase.Sending) }

        viewModelScope.launch {
            val phase = when (val outcome = ReferralCall.claim(code) { api.claimReferral(it) }) {
                is ReferralClaimOutcome.Accepted -> {
                    // Figures are stored before onAccepted runs, so the callback already sees the
                    // new summary.
                    mutable.update { it.copy(figures = outcome.summary.toFigures()) }
                    onAccepted()
                    ReferralClaimPhase.Done
                }
                ReferralClaimOutcome.UnknownCode -> ReferralClaimPhase.Refused(messages.unknown)
                ReferralClaimOutcome.OwnCode -> ReferralClaimPhase.Refused(messages.own)
                ReferralClaimOutcome.AlreadyReferred -> ReferralClaimPhase.Refused(messages.already)
                // Offline and generic failures share one message.
                ReferralClaimOutcome.Offline, ReferralClaimOutcome.Failed -> ReferralClaimPhase.Refused(messages.offline)
            }
            // The phase is written once after every branch, so the state stays Sending until the
            // outcome is mapped.
            mutable.update { it.copy(claim = phase) }
        }
    }
}

/** Maps the wire summary into the figures the screen draws. */
fun ReferralSummaryDto.toFigures() = ReferralFigures(
    code = code,
    referredCount = referredCount,
    earnedCount = earnedCount,
    balanceMinor = balanceMinor,
    paidMinor = paidMinor,
    rewardMinor = rewardMinor,
    hasReferrer = hasReferrer,
)
