/*
 * Declares the Retrofit endpoints the device calls on the adults backend: onboarding and login,
 * password flows, network and factor settings, policy and rules, focus sessions, checkout and
 * payments, referrals, reporting, command polling with acknowledgement, push-token registration,
 * check-in and custom modes. Every method is a suspend call returning Response, so an HTTP error
 * status arrives as a non-successful Response rather than an exception, while transport failures
 * still throw. Paths have no leading slash, so Retrofit resolves them under the base URL's own
 * path.
 */
package com.obtalio.adults.network

import com.obtalio.core.network.dto.AccountDevicesDto
import com.obtalio.core.network.dto.AckResponse
import com.obtalio.core.network.dto.AdultPolicyDto
import com.obtalio.core.network.dto.AppReport
import com.obtalio.core.network.dto.AppRuleCreate
import com.obtalio.core.network.dto.CheckinBody
import com.obtalio.core.network.dto.CheckinResponse
import com.obtalio.core.network.dto.CheckoutBody
import com.obtalio.core.network.dto.CheckoutSession
import com.obtalio.core.network.dto.CommandAck
import com.obtalio.core.network.dto.CommandView
import com.obtalio.core.network.dto.CustomModeCreate
import com.obtalio.core.network.dto.CustomModeDto
import com.obtalio.core.network.dto.CustomModePatch
import com.obtalio.core.network.dto.EventsBody
import com.obtalio.core.network.dto.FactorSetBody
import com.obtalio.core.network.dto.FactorView
import com.obtalio.core.network.dto.FcmTokenBody
import com.obtalio.core.network.dto.LoginBody
import com.obtalio.core.network.dto.LoginResponse
import com.obtalio.core.network.dto.MeView
import com.obtalio.core.network.dto.ModesPatch
import com.obtalio.core.network.dto.NetworkChoiceView
import com.obtalio.core.network.dto.Ok
import com.obtalio.core.network.dto.OnboardBody
import com.obtalio.core.network.dto.OnboardResponse
import com.obtalio.core.network.dto.PasswordChange
import com.obtalio.core.network.dto.PasswordForgotBody
import com.obtalio.core.network.dto.PasswordResetBody
import com.obtalio.core.network.dto.PaymentStatus
import com.obtalio.core.network.dto.PolicyModes
import com.obtalio.core.network.dto.ProfilePatch
import com.obtalio.core.network.dto.QuoteBody
import com.obtalio.core.network.dto.QuotePreview
import com.obtalio.core.network.dto.RedeemBody
import com.obtalio.core.network.dto.RedeemResultDto
import com.obtalio.core.network.dto.ReferralClaimBody
import com.obtalio.core.network.dto.ReferralSummaryDto
import com.obtalio.core.network.dto.RulePatch
import com.obtalio.core.network.dto.RuleView
import com.obtalio.core.network.dto.RulesView
import com.obtalio.core.network.dto.SessionView
import com.obtalio.core.network.dto.SiteRuleCreate
import com.obtalio.core.network.dto.StrictSessionStart
import com.obtalio.core.network.dto.StudySessionStart
import com.obtalio.core.network.dto.UsageReport
import com.obtalio.core.network.dto.UsageWeek

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/** خدمة واجهة الأهل (سطح الجهاز). */
interface AdultsApi {

    @POST("adults/device/onboard")
    suspend fun onboard(@Body body: OnboardBody): Response<OnboardResponse>

    @POST("adults/device/login")
    suspend fun login(@Body body: LoginBody): Response<LoginResponse>

    /**
     * Both password recovery calls answer only with Ok, so any outcome beyond the HTTP status is
     * not modelled here.
     */
    @POST("adults/device/password/forgot")
    suspend fun forgotPassword(@Body body: PasswordForgotBody): Response<Ok>

    @POST("adults/device/password/reset")
    suspend fun resetPassword(@Body body: PasswordResetBody): Response<Ok>

    @PATCH("adults/device/me/password")
    suspend fun changePassword(@Body body: PasswordChange): Response<Ok>

    @GET("adults/device/network")
    suspend fun network(): Response<List<NetworkChoiceView>>

    /**
     * key becomes a single path segment that Retrofit URL-encodes, and the body reuses
     * FactorSetBody, the same type setFactor sends.
     */
    @PUT("adults/device/network/{key}")
    suspend fun setNetwork(
        @Path("key") key: String,
        @Body body: FactorSetBody,
    ): Response<NetworkChoiceView>

    /**
     * The If-None-Match value is the stored ETag, and under HTTP the server may answer 304 with no
     * body. Retrofit omits a null header, so with no stored ETag (or no zone) none is sent.
     */
    @GET("adults/device/policy")
    suspend fun policy(
        @Header("If-None-Match") ifNoneMatch: String?,
        @Header("X-Obtalio-Zone") zone: String? = null,
    ): Response<AdultPolicyDto>

    @GET("adults/device/me")
    suspend fun me(): Response<MeView>

    @PUT("adults/device/factors/{factor}")
    suspend fun setFactor(
        @Path("factor") factor: String,
        @Body body: FactorSetBody,
    ): Response<FactorView>

    @GET("adults/device/me/devices")
    suspend fun devices(): Response<AccountDevicesDto>

    @PATCH("adults/device/me/profile")
    suspend fun patchProfile(@Body body: ProfilePatch): Response<MeView>

    /**
     * This returns only PolicyModes, not the full AdultPolicyDto that policy fetches.
     */
    @PATCH("adults/device/modes")
    suspend fun patchModes(@Body body: ModesPatch): Response<PolicyModes>

    /**
     * StoreInfoRequest and StoreInfoList are not imported, so they resolve from this same package,
     * unlike every other DTO here.
     */
    @POST("adults/device/apps/store-info")
    suspend fun storeInfo(@Body body: StoreInfoRequest): Response<StoreInfoList>

    /**
     * App and site rules are created through separate calls but both return RuleView, and later
     * edits go through the shared {kind}/{id} routes.
     */
    @POST("adults/device/rules/app")
    suspend fun createAppRule(@Body body: AppRuleCreate): Response<RuleView>

    @POST("adults/device/rules/site")
    suspend fun createSiteRule(@Body body: SiteRuleCreate): Response<RuleView>

    /**
     * includeExpired is nullable, and Retrofit skips a null query parameter, so passing null sends
     * no include_expired at all.
     */
    @GET("adults/device/rules")
    suspend fun rules(
        @Query("include_expired") includeExpired: Boolean?,
    ): Response<RulesView>

    @PATCH("adults/device/rules/{kind}/{id}")
    suspend fun patchRule(
        @Path("kind") kind: String,
        @Path("id") id: String,
        @Body body: RulePatch,
    ): Response<RuleView>

    /**
     * With Response<Unit> the body is ignored, so only the status and headers carry the outcome.
     */
    @DELETE("adults/device/rules/{kind}/{id}")
    suspend fun deleteRule(
        @Path("kind") kind: String,
        @Path("id") id: String,
    ): Response<Unit>

    /**
     * Both session starts post to the same path, so the serialized body is the only thing that
     * differs between them.
     */
    @POST("adults/device/sessions")
    suspend fun startStudySession(@Body body: StudySessionStart): Response<SessionView>

    @POST("adults/device/sessions")
    suspend fun startStrictSession(@Body body: StrictSessionStart): Response<SessionView>

    /**
     * limit is a non-null Int, so this query parameter is always sent.
     */
    @GET("adults/device/sessions")
    suspend fun sessions(@Query("limit") limit: Int): Response<List<SessionView>>

    /**
     * Ending a session posts no body; the id travels only in the path, and the reply is the
     * updated SessionView.
     */
    @POST("adults/device/sessions/{id}/end")
    suspend fun endSession(@Path("id") id: String): Response<SessionView>

    @GET("adults/device/me/usage-week")
    suspend fun usageWeek(): Response<UsageWeek>

    @POST("adults/device/checkout/quote")
    suspend fun quote(@Body body: QuoteBody): Response<QuotePreview>

    @POST("adults/device/checkout")
    suspend fun checkout(@Body body: CheckoutBody): Response<CheckoutSession>

    /**
     * The payment id is a path segment that Retrofit URL-encodes.
     */
    @GET("adults/device/payments/{payment_id}")
    suspend fun paymentStatus(@Path("payment_id") paymentId: String): Response<PaymentStatus>

    @GET("adults/device/referral")
    suspend fun referral(): Response<ReferralSummaryDto>

    /**
     * Reading and claiming a referral share one path and one response type, so a claim returns the
     * same summary a read does.
     */
    @POST("adults/device/referral")
    suspend fun claimReferral(@Body body: ReferralClaimBody): Response<ReferralSummaryDto>

    @POST("adults/device/redeem")
    suspend fun redeem(@Body body: RedeemBody): Response<RedeemResultDto>

    /**
     * The body is a bare JSON array of AppReport rather than a wrapper object.
     */
    @POST("adults/device/apps")
    suspend fun reportApps(@Body apps: List<AppReport>): Response<Ok>

    @POST("adults/device/usage")
    suspend fun reportUsage(@Body usage: UsageReport): Response<Ok>

    @POST("adults/device/events")
    suspend fun events(@Body body: EventsBody): Response<Ok>

    @GET("adults/device/commands")
    suspend fun commands(): Response<List<CommandView>>

    /**
     * Commands are fetched as a list, and each one is acknowledged separately by its id with a
     * CommandAck body.
     */
    @POST("adults/device/commands/{id}/ack")
    suspend fun ackCommand(
        @Path("id") id: String,
        @Body body: CommandAck,
    ): Response<AckResponse>

    @POST("adults/device/fcm-token")
    suspend fun fcmToken(@Body body: FcmTokenBody): Response<Ok>

    /**
     * Check-in is the only call here that answers with CheckinResponse.
     */
    @POST("adults/device/checkin")
    suspend fun checkin(@Body body: CheckinBody): Response<CheckinResponse>

    @POST("adults/device/modes/custom")
    suspend fun createCustomMode(@Body body: CustomModeCreate): Response<CustomModeDto>

    /**
     * Patch and delete address a custom mode by clientId in the path, while create carries
     * everything in its body.
     */
    @PATCH("adults/device/modes/custom/{clientId}")
    suspend fun patchCustomMode(
        @Path("clientId") clientId: String,
        @Body body: CustomModePatch,
    ): Response<CustomModeDto>

    /**
     * Deleting a custom mode returns Ok, while deleteRule returns Unit, so the two removals report
     * their result differently.
     */
    @DELETE("adults/device/modes/custom/{clientId}")
    suspend fun deleteCustomMode(@Path("clientId") clientId: String): Response<Ok>
}
