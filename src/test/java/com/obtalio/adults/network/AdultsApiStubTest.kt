/*
 * Runs the app's AdultsApi over HTTP against AdultsServerStub, which is started for each test and
 * stopped in @After. The base URL property is set before appApi builds the client and cleared
 * again afterwards. The tests cover what the client does around its calls: the clock anchor set by
 * a check-in, the revoked-token handler gated by TeardownStore, and the refusal codes that
 * redemption and referral map to outcomes.
 */
package com.obtalio.adults.network

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.obtalio.adults.appApi
import com.obtalio.adults.data.AdultsRedemption
import com.obtalio.core.data.TokenStore
import com.obtalio.core.data.prefs.ClockAnchorStore
import com.obtalio.core.data.prefs.TeardownStore
import com.obtalio.core.network.ApiCall
import com.obtalio.core.network.ApiResult
import com.obtalio.core.network.di.NetworkModule
import com.obtalio.core.network.dto.CheckinBody
import com.obtalio.core.network.dto.OnboardBody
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
    /**
     * The handler shares teardown with the test, so toggling halted changes how it reacts to a
     * refused token.
     */
    private val revoked = RevokedTokenHandler(teardown, AdultsApiProduct)
    private val api: AdultsApi = run {
        // Must be set before appApi builds the client, so the client points at the stub.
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

    /**
     * Onboards an account for the device that checked in last. The result is returned but not
     * checked.
     */
    private suspend fun signUp(email: String) =
        ApiCall.execute { api.onboard(OnboardBody("Amal", email, "+201001234567", "secret-pass", "d", "Africa/Cairo")) }

    @Test
    fun theClockIsAnchoredAndARefusedTokenIsRevokedOnlyOutsideTeardown() = runBlocking {
        // The check-in response anchors the clock, so serverNow is set afterwards.
        checkin("digest-1")
        assertNotNull(ClockAnchorStore(context).serverNow())

        // A token the stub never issued, so the next call is refused as Unauthorized.
        tokens.setDeviceToken("forged")
        // While teardown is halted, the refusal leaves the token not revoked.
        teardown.halted = true
        assertEquals(ApiResult.Unauthorized, ApiCall.execute { api.me() })
        assertFalse(revoked.revoked)
        teardown.halted = false
        // The same refusal with teardown not halted now marks the token revoked. The call's own
        // result is ignored.
        ApiCall.execute { api.me() }
        assertTrue(revoked.revoked)
    }

    @Test
    fun refusalCodesOfRedemptionAndReferral() = runBlocking {
        checkin("digest-1")
        signUp("amal@example.com")
        val redemption = AdultsRedemption(api)
        // A real code worth 30 days.
        val code = stub.issueRedeemCode(days = 30)
        // An unknown code maps to Invalid, and an unknown referral code maps to UnknownCode.
        assertEquals(RedeemOutcome.Invalid, redemption.redeem("ZZZZ-ZZZZ-ZZZZ"))
        assertEquals(ReferralClaimOutcome.UnknownCode, ReferralCall.claim("NOSUCH") { api.claimReferral(it) })

        // Switches to a second device's token. The account was made under digest-1, so even a
        // valid code comes back as NoDevice.
        checkin("digest-2")
        assertEquals(RedeemOutcome.NoDevice, redemption.redeem(code))
    }
}
