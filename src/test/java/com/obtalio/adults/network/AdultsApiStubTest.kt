package com.obtalio.adults.network

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.obtalio.adults.appApi
import com.obtalio.adults.data.AdultsRedemption
import com.obtalio.core.data.TokenStore
import com.obtalio.core.data.prefs.ClockAnchorStore
import com.obtalio.core.data.prefs.TeardownStore
import com.obtalio.core.network.AdultErrorCode
import com.obtalio.core.network.ApiCall
import com.obtalio.core.network.ApiResult
import com.obtalio.core.network.Instants
import com.obtalio.core.network.di.NetworkModule
import com.obtalio.core.network.dto.AdultPolicyDto
import com.obtalio.core.network.dto.CheckinBody
import com.obtalio.core.network.dto.OnboardBody
import com.obtalio.core.network.dto.SiteRuleCreate
import com.obtalio.core.network.interceptor.RevokedTokenHandler
import com.obtalio.core.network.redemption.RedeemOutcome
import com.obtalio.core.network.referral.ReferralCall
import com.obtalio.core.network.referral.ReferralClaimOutcome
import com.obtalio.stubs.AdultsServerStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app's AdultsApi, built through NetworkModule, against the server stand-in in stubs/. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdultsApiStubTest {

    private val stub = AdultsServerStub().start()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val tokens = TokenStore(context)
    private val teardown = TeardownStore(context)
    private val revoked = RevokedTokenHandler(teardown, AdultsApiProduct)
    private val api: AdultsApi = run {
        System.setProperty(NetworkModule.BASE_URL_PROPERTY, stub.baseUrl)
        appApi(context, tokens, revoked)
    }

    @After
    fun stop() {
        stub.stop()
        System.clearProperty(NetworkModule.BASE_URL_PROPERTY)
    }

    /** Checks in as the device [digest]: from now on the client sends its token. */
    private suspend fun checkin(digest: String) =
        tokens.setDeviceToken((ApiCall.execute { api.checkin(CheckinBody(digest)) } as ApiResult.Success).value.token)

    private suspend fun signUp(email: String) =
        ApiCall.execute { api.onboard(OnboardBody("Amal", email, "+201001234567", "secret-pass", "d", "Africa/Cairo")) }

    @Test
    fun checkinSignUpAndRefusals() = runBlocking {
        checkin("digest-1")
        assertEquals(false, (signUp("amal@example.com") as ApiResult.Success).value.reattached)
        assertEquals("amal@example.com", (ApiCall.execute { api.me() } as ApiResult.Success).value.user.email)
        assertNotNull(ClockAnchorStore(context).serverNow())
        checkin("digest-2")
        assertEquals(AdultErrorCode.EMAIL_TAKEN, (signUp("Amal@example.com") as ApiResult.Refused).code)

        tokens.setDeviceToken("forged")
        teardown.halted = true
        assertEquals(ApiResult.Unauthorized, ApiCall.execute { api.me() })
        assertFalse(revoked.revoked)
        teardown.halted = false
        ApiCall.execute { api.me() }
        assertTrue(revoked.revoked)
    }

    @Test
    fun policyAnswers304ToItsOwnEtag() = runBlocking {
        checkin("digest-1")
        signUp("amal@example.com")
        val first = api.policy(null)
        assertEquals("trial", first.body()!!.state)
        val etag = first.headers()["ETag"]!!
        assertEquals(ApiResult.Success(null), ApiCall.execute<AdultPolicyDto?> { api.policy(etag) })
        val now = Instants.format(System.currentTimeMillis())
        val rule = (ApiCall.execute { api.createSiteRule(SiteRuleCreate("example.org", false, null, null, now, now)) } as ApiResult.Success).value
        val changed = ApiCall.execute<AdultPolicyDto?> { api.policy(etag) }.let { (it as ApiResult.Success).value!! }
        assertEquals(listOf(rule), changed.rules)
        assertEquals(ApiResult.Success(Unit), ApiCall.executeEmpty { api.deleteRule("site", rule.id) })
        assertEquals("rule_not_found", (ApiCall.executeEmpty { api.deleteRule("site", rule.id) } as ApiResult.Refused).rawCode)
    }

    @Test
    fun redemptionAndReferralOutcomes() = runBlocking {
        checkin("digest-1")
        signUp("amal@example.com")
        val redemption = AdultsRedemption(api)
        val code = stub.issueRedeemCode(days = 30)
        assertTrue(redemption.redeem(code.lowercase().chunked(4).joinToString("-")) is RedeemOutcome.Activated)
        assertEquals(RedeemOutcome.AlreadyUsed, redemption.redeem(code))
        assertEquals(RedeemOutcome.Invalid, redemption.redeem("ZZZZ-ZZZZ-ZZZZ"))
        val own = (ApiCall.execute { api.referral() } as ApiResult.Success).value.code
        assertEquals(ReferralClaimOutcome.OwnCode, ReferralCall.claim(" ${own.lowercase()} ") { api.claimReferral(it) })
        assertEquals(ReferralClaimOutcome.UnknownCode, ReferralCall.claim("NOSUCH") { api.claimReferral(it) })

        checkin("digest-2")
        assertEquals(RedeemOutcome.NoDevice, redemption.redeem(code))
        signUp("friend@example.com")
        val accepted = ReferralCall.claim(own) { api.claimReferral(it) }
        assertTrue((accepted as ReferralClaimOutcome.Accepted).summary.hasReferrer)
    }
}
