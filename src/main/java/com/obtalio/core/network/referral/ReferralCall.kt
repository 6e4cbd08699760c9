/*
 * Wraps a referral claim: it normalises the typed code, runs the request through ApiCall.execute,
 * and maps the ApiResult onto a ReferralClaimOutcome. The caller supplies the request as the send
 * lambda, so this object holds no HTTP client of its own and can serve any screen that offers a
 * claim.
 */
package com.obtalio.core.network.referral

import com.obtalio.core.network.ApiCall
import com.obtalio.core.network.ApiResult
import com.obtalio.core.network.dto.ReferralClaimBody
import com.obtalio.core.network.dto.ReferralSummaryDto
import retrofit2.Response

/** Claims a referral code through `POST referral`, wherever the app offers it. */
object ReferralCall {

    /** Refusal codes of a claim. */
    const val CODE_UNKNOWN = "referral_code_unknown"
    const val CODE_OWN = "referral_code_own"
    const val ALREADY_REFERRED = "already_referred"

    /** Sends [raw] trimmed and in upper case through [send] and names the answer. */
    suspend fun claim(
        raw: String,
        send: suspend (ReferralClaimBody) -> Response<ReferralSummaryDto>,
    ): ReferralClaimOutcome =
        when (val result = ApiCall.execute { send(ReferralClaimBody(raw.trim().uppercase())) }) {
            is ApiResult.Success -> ReferralClaimOutcome.Accepted(result.value)
            is ApiResult.Refused -> when (result.rawCode) {
                // Only the three known refusal codes get their own outcomes. Any other refusal,
                // and any ApiResult besides Success, Refused and Offline, ends as Failed.
                CODE_UNKNOWN -> ReferralClaimOutcome.UnknownCode
                CODE_OWN -> ReferralClaimOutcome.OwnCode
                ALREADY_REFERRED -> ReferralClaimOutcome.AlreadyReferred
                else -> ReferralClaimOutcome.Failed
            }
            is ApiResult.Offline -> ReferralClaimOutcome.Offline
            else -> ReferralClaimOutcome.Failed
        }
}
