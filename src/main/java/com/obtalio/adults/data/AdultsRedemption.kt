/*
 * Turns a code the user typed into a RedeemOutcome. RedemptionCode normalises the code, it is
 * posted through AdultsApi inside ApiCall.execute, and each ApiResult case maps to an outcome the
 * UI can name.
 */
package com.obtalio.adults.data

import com.obtalio.adults.network.AdultsApi
import com.obtalio.core.network.ApiCall
import com.obtalio.core.network.ApiResult
import com.obtalio.core.network.dto.RedeemBody
import com.obtalio.core.network.redemption.RedeemOutcome
import com.obtalio.core.network.redemption.RedemptionCode
import javax.inject.Inject
import javax.inject.Singleton

/** Redeems a membership code through `POST redeem` and names the answer. */
@Singleton
class AdultsRedemption @Inject constructor(private val api: AdultsApi) {

    /** Sends [rawCode] in its canonical form; a refusal is named by its code. */
    suspend fun redeem(rawCode: String): RedeemOutcome {
        // Only the canonical form from RedemptionCode.forField is sent, never the raw text.
        val body = RedeemBody(RedemptionCode.forField(rawCode).canonical)
        // The when has no else branch, so ApiResult must be sealed, and a new result case will not
        // compile here until it is mapped. A refusal whose code is missing from REFUSALS ends as
        // Failed, the same as a broken reply.
        return when (val result = ApiCall.execute { api.redeem(body) }) {
            is ApiResult.Success -> RedeemOutcome.Activated(result.value.expiresAt)
            is ApiResult.Refused -> REFUSALS[result.rawCode] ?: RedeemOutcome.Failed
            is ApiResult.Offline -> RedeemOutcome.Offline
            ApiResult.Unauthorized -> RedeemOutcome.SignedOut
            is ApiResult.Broken -> RedeemOutcome.Failed
        }
    }

    /**
     * Keys are the raw refusal codes the server sends. Adding a server refusal means adding its
     * key here, or it surfaces as Failed.
     */
    private companion object {
        /** The refusal codes of `POST redeem`. */
        val REFUSALS = mapOf(
            "code_invalid" to RedeemOutcome.Invalid,
            "code_used" to RedeemOutcome.AlreadyUsed,
            "code_not_ready" to RedeemOutcome.NotReady,
            "code_wrong_product" to RedeemOutcome.WrongProduct,
            "account_lifetime" to RedeemOutcome.Lifetime,
            "device_suspended" to RedeemOutcome.DeviceSuspended,
            "no_account" to RedeemOutcome.NoDevice,
            "too_many_attempts" to RedeemOutcome.TooManyAttempts,
        )
    }
}
