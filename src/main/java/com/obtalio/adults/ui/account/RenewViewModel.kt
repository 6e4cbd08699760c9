package com.obtalio.adults.ui.account

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obtalio.adults.data.AdultsRedemption
import com.obtalio.adults.network.AdultsApi
import com.obtalio.adults.sync.SyncCoordinator
import com.obtalio.adults.ui.model.Connectivity
import com.obtalio.core.data.TokenStore
import com.obtalio.core.data.repo.SubscriptionRepository
import com.obtalio.core.engine.spi.EngineHooks
import com.obtalio.core.network.AdultErrorCode
import com.obtalio.core.network.ApiCall
import com.obtalio.core.network.ApiResult
import com.obtalio.core.network.dto.CheckoutBody
import com.obtalio.core.network.dto.QuoteBody
import com.obtalio.core.network.redemption.RedeemOutcome
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

@HiltViewModel
class RenewViewModel @Inject constructor(
    private val api: AdultsApi,
    private val subscriptions: SubscriptionRepository,
    private val redemption: AdultsRedemption,
    private val coordinator: SyncCoordinator,
    private val connectivity: Connectivity,
    private val tokens: TokenStore,
    @ApplicationContext private val context: Context,
) : ViewModel() {

    /**
     * The state is rebuilt only when the subscription emits. online and protectionOn are read
     * at that moment, not observed.
     */
    val state: StateFlow<RenewUiState> = subscriptions.observe()
        .map { e ->
            RenewUiState(
                online = connectivity.isOnline(),
                expiresAtMs = e?.expiresAt,
                protectionOn = EngineHooks.enforcing(),
            )
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), RenewUiState())

    private val _redemptionPhase = MutableStateFlow<RedeemPhase>(RedeemPhase.Idle)
    val redemptionPhase = _redemptionPhase.asStateFlow()

    private val _plan = MutableStateFlow(CheckoutPlan.YEARLY)
    val plan = _plan.asStateFlow()

    private val _prices = MutableStateFlow(PlanPrices())
    val prices = _prices.asStateFlow()

    private var pricesJob: Job? = null

    private val _checkout = MutableStateFlow<CheckoutPhase>(CheckoutPhase.Idle)
    val checkout = _checkout.asStateFlow()

    private var pollJob: Job? = null

    init {
        loadPrices()
    }

    /**
     * Quotes every plan in parallel, or with [onlyMissing] only the plans whose price is
     * still unavailable. Without a token no plan can be priced.
     */
    private fun loadPrices(onlyMissing: Boolean = false) {
        // Only one price load runs at a time, so a retry that arrives while a load is still
        // running is dropped, not queued.
        if (pricesJob?.isActive == true) return
        pricesJob = viewModelScope.launch {
            val token = tokens.currentToken()
            if (token.isNullOrBlank()) {
                // Every plan is marked Unavailable, so retryMissingPrices can try again once a
                // token exists.
                _prices.value = PlanPrices(PlanPrice.Unavailable, PlanPrice.Unavailable)
                return@launch
            }
            // Each plan is quoted in its own child coroutine. update merges one plan's price into
            // the current value, so parallel quotes do not overwrite each other. Joining them
            // keeps pricesJob active for the whole batch.
            CheckoutPlan.entries
                .filter { !onlyMissing || _prices.value.get(it) == PlanPrice.Unavailable }
                .map { plan -> launch { _prices.update { it.with(plan, quoteOf(plan)) } } }
                .forEach { it.join() }
        }
    }

    /** Asks again for the plans whose price could not be loaded. */
    fun retryMissingPrices() {
        // When every plan is already quoted, this does nothing, so a known price is never asked
        // for again.
        if (CheckoutPlan.entries.any { _prices.value.get(it) == PlanPrice.Unavailable }) {
            loadPrices(onlyMissing = true)
        }
    }

    private suspend fun quoteOf(plan: CheckoutPlan): PlanPrice {
        return when (val q = ApiCall.execute { api.quote(QuoteBody(plan.wire)) }) {
            is ApiResult.Success -> PlanPrice.Quoted(
                amountMinor = q.value.finalAmountMinor,
                currency = q.value.currency,
                months = q.value.months,
            )
            is ApiResult.Refused -> {
                Log.w(TAG, "Quote refused for ${plan.wire}: ${q.rawCode}")
                PlanPrice.Unavailable
            }
            else -> PlanPrice.Unavailable
        }
    }

    fun selectPlan(plan: CheckoutPlan) {
        // The plan stays fixed while a checkout is Opening or Waiting, because that checkout
        // belongs to the plan that was selected when it opened.
        if (_checkout.value.isInFlight()) return
        _plan.value = plan
        // Clears a Paid / Declined banner left by the previous attempt, so the
        // new plan is not opened under the previous outcome.
        clearCheckoutOutcome()
    }

    /**
     * Opens a checkout for the selected plan; only the plan and the coupon are sent.
     * Success opens the payment page in a browser and starts watching the payment status.
     */
    fun pay(coupon: String) {
        if (_checkout.value.isInFlight()) return
        // The phase is set before the coroutine starts, so a second tap returns early at the guard
        // above.
        _checkout.value = CheckoutPhase.Opening
        viewModelScope.launch {
            val selected = _plan.value.wire
            val result = ApiCall.execute {
                // A blank or whitespace-only coupon is sent as null, not as an empty string.
                api.checkout(CheckoutBody(selected, coupon = coupon.trim().takeIf { it.isNotEmpty() }))
            }
            _checkout.value = when (result) {
                is ApiResult.Success -> {
                    // Polling starts only after the page has opened. If it could not open, the
                    // phase becomes Failed and nothing is watched.
                    if (openInBrowser(result.value.checkoutUrl)) {
                        watch(result.value.paymentId)
                        CheckoutPhase.Waiting(result.value.paymentId)
                    } else {
                        CheckoutPhase.Failed
                    }
                }
                is ApiResult.Refused -> {
                    if (result.code in COUPON_REFUSALS) CheckoutPhase.CouponRefused
                    else {
                        Log.w(TAG, "Checkout refused: ${result.rawCode}")
                        CheckoutPhase.Failed
                    }
                }
                else -> CheckoutPhase.Failed
            }
        }
    }

    /** The guardian asks again without waiting for the next check. */
    fun checkNow() {
        // This only works while Waiting, because other phases carry no payment id.
        val waiting = _checkout.value as? CheckoutPhase.Waiting ?: return
        // Ask for a sync now instead of waiting for the next scheduled one.
        coordinator.requestImmediateSync()
        viewModelScope.launch { askOnce(waiting.paymentId) }
    }

    /** Stops watching the payment and returns the checkout to idle. */
    fun abandonCheckout() {
        pollJob?.cancel()
        pollJob = null
        _checkout.value = CheckoutPhase.Idle
    }

    fun clearCheckoutOutcome() {
        // Outcome phases are reset to Idle, while Opening and Waiting are kept.
        if (!_checkout.value.isInFlight()) _checkout.value = CheckoutPhase.Idle
    }

    private fun CheckoutPhase.isInFlight(): Boolean =
        this is CheckoutPhase.Opening || this is CheckoutPhase.Waiting

    /** Polls the payment status until it is final or the watch window runs out. */
    private fun watch(paymentId: String) {
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            // elapsedRealtime is monotonic, so changing the wall clock does not shorten or stretch
            // the window.
            val deadline = SystemClock.elapsedRealtime() + WATCH_WINDOW_MS
            while (isActive && SystemClock.elapsedRealtime() < deadline) {
                // The first status request comes one interval (3 s) after the page opens. Over the
                // 600,000 ms window this allows at most about 200 requests, and fewer because each
                // request also takes time.
                delay(WATCH_INTERVAL_MS)
                if (askOnce(paymentId)) return@launch
            }
        }
    }

    /** Reads the payment status once and reports whether the outcome is final. */
    private suspend fun askOnce(paymentId: String): Boolean {
        // Any status other than paid or failed, and any result that is not a Success, returns
        // false. When the window ends, the phase stays Waiting, so checkNow and abandonCheckout
        // still apply.
        return when (val r = ApiCall.execute { api.paymentStatus(paymentId) }) {
            is ApiResult.Success -> when (r.value.status) {
                STATUS_PAID -> {
                    _checkout.value = CheckoutPhase.Paid(r.value.expiresAt)
                    // Bring the account down now instead of waiting for the next sync.
                    coordinator.requestImmediateSync()
                    true
                }
                STATUS_FAILED -> {
                    _checkout.value = CheckoutPhase.Declined
                    true
                }
                else -> false
            }
            else -> false // no answer yet — keep watching
        }
    }

    private fun openInBrowser(url: String): Boolean = try {
        // Refuse anything that is not an https page at the payment provider,
        // no matter what the backend sent, before handing it to a browser.
        val uri = Uri.parse(url)
        // The host must equal CHECKOUT_HOST exactly, so subdomains are refused. require throws
        // IllegalArgumentException, which the handler below turns into false.
        require(uri.scheme == HTTPS && uri.host == CHECKOUT_HOST) { "not a checkout page: ${uri.host}" }
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: ActivityNotFoundException) {
        // No browser on the device.
        Log.e(TAG, "No browser can open the checkout", e)
        false
    } catch (e: IllegalArgumentException) {
        Log.e(TAG, "Refused to open a checkout URL", e)
        false
    } catch (e: Exception) {
        Log.e(TAG, "Could not open the checkout", e)
        false
    }

    fun redeem(rawCode: String) {
        // Only one redemption runs at a time.
        if (_redemptionPhase.value == RedeemPhase.Working) return
        _redemptionPhase.value = RedeemPhase.Working
        viewModelScope.launch {
            val outcome = redemption.redeem(rawCode)
            _redemptionPhase.value = RedeemPhase.Answered(outcome)
            // A sync is requested only when the code activated something.
            if (outcome is RedeemOutcome.Activated) coordinator.requestImmediateSync()
        }
    }

    fun clearRedemption() {
        // A running redemption cannot be cleared, so it stays Working until its answer arrives.
        if (_redemptionPhase.value != RedeemPhase.Working) _redemptionPhase.value = RedeemPhase.Idle
    }

    private companion object {
        const val TAG = "AdultsRenewVm"
        const val STOP_TIMEOUT_MS = 5_000L

        /** Checkout refusals that concern the coupon the user entered. */
        val COUPON_REFUSALS = setOf(
            AdultErrorCode.COUPON_UNKNOWN, AdultErrorCode.COUPON_INACTIVE,
            AdultErrorCode.COUPON_EXPIRED, AdultErrorCode.COUPON_WRONG_PRODUCT,
            AdultErrorCode.COUPON_MIN_DEVICES, AdultErrorCode.COUPON_EXHAUSTED,
        )
        const val STATUS_PAID = "paid"
        const val STATUS_FAILED = "failed"
        const val CHECKOUT_HOST = "checkout.kashier.io"
        const val HTTPS = "https"

        const val WATCH_INTERVAL_MS = 3_000L
        const val WATCH_WINDOW_MS = 10L * 60 * 1000
    }
}
