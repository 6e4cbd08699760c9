package com.obtalio.adults.network

import com.obtalio.adults.data.AdultsRedemption
import com.obtalio.core.network.AdultErrorCode
import com.obtalio.core.network.ApiCall
import com.obtalio.core.network.ApiResult
import com.obtalio.core.network.Instants
import com.obtalio.core.network.dto.AdultPolicyDto
import com.obtalio.core.network.dto.CheckinBody
import com.obtalio.core.network.dto.OnboardBody
import com.obtalio.core.network.dto.SiteRuleCreate
import com.obtalio.core.network.redemption.RedeemOutcome
import com.obtalio.core.network.referral.ReferralCall
import com.obtalio.core.network.referral.ReferralClaimOutcome
import com.obtalio.stubs.server.AdultsServerStub
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/** The app's AdultsApi against the server stand-in in stubs/. */
class AdultsApiStubTest {

    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private val stub = AdultsServerStub(json).start()

    /** An AdultsApi for one device; the token is the one its check-in gave. */
    private inner class Device(digest: String) {
        var token: String? = null
        val api: AdultsApi = Retrofit.Builder()
            .baseUrl(stub.baseUrl)
            .client(OkHttpClient.Builder().addInterceptor { chain ->
                val request = chain.request()
                chain.proceed(token?.let { request.newBuilder().header("Authorization", "Bearer $it").build() } ?: request)
            }.build())
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(AdultsApi::class.java)

        init {
            token = runBlocking { ApiCall.execute { api.checkin(CheckinBody(digest)) } }.let { (it as ApiResult.Success).value.token }
        }

        fun signUp(email: String) = runBlocking {
            ApiCall.execute { api.onboard(OnboardBody("Amal", email, "+201001234567", "secret-pass", "d", "Africa/Cairo")) }
        }
    }

    @After
    fun stop() = stub.stop()

    @Test
    fun checkinSignUpAndRefusals() = runBlocking {
        val phone = Device("digest-1")
        assertEquals(false, (phone.signUp("amal@example.com") as ApiResult.Success).value.reattached)
        assertEquals(AdultErrorCode.EMAIL_TAKEN, (Device("digest-2").signUp("Amal@example.com") as ApiResult.Refused).code)
        assertEquals("amal@example.com", (ApiCall.execute { phone.api.me() } as ApiResult.Success).value.user.email)
        phone.token = "forged"
        assertEquals(ApiResult.Unauthorized, ApiCall.execute { phone.api.me() })
    }

    @Test
    fun policyAnswers304ToItsOwnEtag() = runBlocking {
        val phone = Device("digest-1").also { it.signUp("amal@example.com") }
        val first = phone.api.policy(null)
        assertEquals("trial", first.body()!!.state)
        val etag = first.headers()["ETag"]!!
        assertEquals(ApiResult.Success(null), ApiCall.execute<AdultPolicyDto?> { phone.api.policy(etag) })
        val now = Instants.format(System.currentTimeMillis())
        val rule = (ApiCall.execute { phone.api.createSiteRule(SiteRuleCreate("example.org", false, null, null, now, now)) } as ApiResult.Success).value
        val changed = ApiCall.execute<AdultPolicyDto?> { phone.api.policy(etag) }.let { (it as ApiResult.Success).value!! }
        assertEquals(listOf(rule), changed.rules)
        assertEquals(ApiResult.Success(Unit), ApiCall.executeEmpty { phone.api.deleteRule("site", rule.id) })
        assertEquals("rule_not_found", (ApiCall.executeEmpty { phone.api.deleteRule("site", rule.id) } as ApiResult.Refused).rawCode)
    }

    @Test
    fun redemptionAndReferralOutcomes() = runBlocking {
        val phone = Device("digest-1").also { it.signUp("amal@example.com") }
        val redemption = AdultsRedemption(phone.api)
        val code = stub.issueRedeemCode(days = 30)
        assertTrue(redemption.redeem(code.lowercase().chunked(4).joinToString("-")) is RedeemOutcome.Activated)
        assertEquals(RedeemOutcome.AlreadyUsed, redemption.redeem(code))
        assertEquals(RedeemOutcome.Invalid, redemption.redeem("ZZZZ-ZZZZ-ZZZZ"))
        assertEquals(RedeemOutcome.NoDevice, AdultsRedemption(Device("digest-2").api).redeem(code))

        val own = (ApiCall.execute { phone.api.referral() } as ApiResult.Success).value.code
        assertEquals(ReferralClaimOutcome.OwnCode, ReferralCall.claim(" ${own.lowercase()} ") { phone.api.claimReferral(it) })
        assertEquals(ReferralClaimOutcome.UnknownCode, ReferralCall.claim("NOSUCH") { phone.api.claimReferral(it) })
        val friend = Device("digest-3").also { it.signUp("friend@example.com") }
        val accepted = ReferralCall.claim(own) { friend.api.claimReferral(it) }
        assertTrue((accepted as ReferralClaimOutcome.Accepted).summary.hasReferrer)
        assertNull(stub.resetCode("friend@example.com"))
    }
}
