package com.obtalio.core.network.referral

import com.obtalio.core.network.dto.ReferralSummaryDto

/** What claiming a referral code came to. */
sealed interface ReferralClaimOutcome {
    /** The code was taken; [summary] holds the account's figures after it. */
    data class Accepted(val summary: ReferralSummaryDto) : ReferralClaimOutcome

    /** No account has this code. */
    data object UnknownCode : ReferralClaimOutcome

    /** The code is the account's own. */
    data object OwnCode : ReferralClaimOutcome

    /** The account already has a referrer. */
    data object AlreadyReferred : ReferralClaimOutcome

    /** No connection. */
    data object Offline : ReferralClaimOutcome

    /** Any other failure. */
    data object Failed : ReferralClaimOutcome
}
