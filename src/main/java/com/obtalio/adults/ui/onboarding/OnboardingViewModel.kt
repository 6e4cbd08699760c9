package com.obtalio.adults.ui.onboarding

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obtalio.adults.network.AdultsApi
import com.obtalio.adults.sync.CheckinBootstrap
import com.obtalio.adults.sync.SyncCoordinator
import com.obtalio.adults.ui.model.Connectivity
import com.obtalio.core.data.TokenStore
import com.obtalio.core.data.prefs.FirstRunStore
import com.obtalio.core.data.prefs.ProtectionStore
import com.obtalio.core.engine.calls.StrictSessionAudio
import com.obtalio.core.engine.identity.HardwareIdentity
import com.obtalio.core.engine.permission.RestrictedSettings
import com.obtalio.core.engine.permission.UsageAccess
import com.obtalio.core.engine.policy.DeviceOwnerManager
import com.obtalio.core.engine.service.AppBlockerService
import com.obtalio.core.engine.teardown.Teardown
import com.obtalio.core.network.AdultErrorCode
import com.obtalio.core.network.ApiCall
import com.obtalio.core.network.ApiResult
import com.obtalio.core.network.PhoneCountries
import com.obtalio.core.network.dto.LoginBody
import com.obtalio.core.network.dto.OnboardBody
import com.obtalio.core.network.interceptor.RevokedTokenHandler
import com.obtalio.core.network.referral.ReferralCall
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Drives the onboarding: registration or add-device sign-in behind the
 * [OnboardingUiState.loginMode] toggle, the permission probes and local deactivation.
 *
 * Submit cannot be double-fired: the call is held off entirely while one is in flight.
 */
class OnboardingViewModel @Inject constructor(
    private val api: AdultsApi,
    private val tokens: TokenStore,
    private val checkinBootstrap: CheckinBootstrap,
    private val firstRun: FirstRunStore,
    private val protection: ProtectionStore,
    private val teardown: Teardown,
    private val coordinator: SyncCoordinator,
    private val revokedTokenHandler: RevokedTokenHandler,
    private val connectivity: Connectivity,
    @ApplicationContext private val context: Context,
    private val deviceOwnerManager: DeviceOwnerManager,
) : ViewModel() {

    private val _state = MutableStateFlow(OnboardingUiState())
    val state: StateFlow<OnboardingUiState> = _state.asStateFlow()

    init {
        // Seed the country picker with the device's default region.
        _state.update {
            it.copy(phoneCountry = PhoneCountries.defaultRegion(context))
        }
        refreshProbes()
    }

    /** Live field edits clear just that one field's problem and any rejection. */
    fun setName(value: String) = _state.update {
        clearProblem(it, AuthField.NAME).copy(name = value)
    }

    fun setEmail(value: String) = _state.update {
        clearProblem(it, AuthField.EMAIL).copy(email = value)
    }

    fun setPhone(value: String) = _state.update {
        clearProblem(it, AuthField.PHONE).copy(phone = value)
    }

    /**
     * The country decides whether the typed number is valid, so changing it clears the phone
     * field's problem.
     */
    fun setPhoneCountry(iso: String) = _state.update {
        clearProblem(it, AuthField.PHONE).copy(phoneCountry = iso)
    }

    fun setPassword(value: String) = _state.update {
        clearProblem(it, AuthField.PASSWORD).copy(password = value)
    }

    /** The optional referral code offered at sign-up, capped to [MAX_REFERRAL_TYPED] characters. */
    fun setReferralCode(value: String) = _state.update { it.copy(referralCode = value.take(MAX_REFERRAL_TYPED)) }

    /** Flips between the default registration form and add-device sign-in — the only place it changes. */
    fun toggleLoginMode() = _state.update {
        // The stored problems belong to the other form's fields, so every one of them is dropped
        // on the switch.
        it.copy(
            loginMode = !it.loginMode,
            problems = emptyMap(),
            rejection = null,
        )
    }

    /** Editing a field drops its own problem — never the whole form's. */
    private fun clearProblem(current: OnboardingUiState, field: AuthField): OnboardingUiState =
        current.copy(problems = current.problems - field, rejection = null)

    /** Submits register or sign-in per [OnboardingUiState.loginMode], binding the account and running [onDone] on success. */
    fun submit(onDone: () -> Unit) {
        val current = _state.value
        // Reads one snapshot for both the guard and the request. `loading` is set synchronously
        // below, before the coroutine starts, so a second tap on the main thread returns here.
        // Submitting is also held off while a local deactivation is running.
        if (current.loading || current.deactivation == DeactivationPhase.WORKING) return

        val problems = authProblems(current)
        if (problems.isNotEmpty()) {
            // Validation problems are reported without any network call, and any earlier failure
            // flag is cleared.
            _state.update { base -> base.copy(failed = false, problems = problems, rejection = null) }
            return
        }

        _state.update {
            // `online` is reset to true so an earlier offline state does not linger while the call
            // runs. The offline paths below set it back to false.
            it.copy(loading = true, online = true, failed = false, problems = emptyMap(), rejection = null)
        }
        // The device needs its check-in token before either call.
        viewModelScope.launch {
            // Without a check-in token neither call is made. When the device is online, the
            // failure is shown as `DEVICE_REGISTERED`. When it is offline, no rejection is set and
            // only the offline state shows.
            if (!checkinBootstrap.ensureToken()) {
                val online = connectivity.isOnline()
                _state.update {
                    it.copy(
                        loading = false,
                        online = online,
                        rejection = if (online) AdultErrorCode.DEVICE_REGISTERED else null,
                    )
                }
                return@launch
            }
            // Sends the snapshot taken at the tap. Edits typed while the call is in flight are not
            // part of this request.
            val succeeded = if (current.loginMode) signIn(current) else register(current)
            // Binding runs before `loading` clears and before `onDone`, so the bound state and
            // `canDeactivate = false` are already in place when the caller navigates away.
            if (succeeded) onAccountBound()
            _state.update { it.copy(loading = false) }
            if (succeeded) onDone()
        }
    }

    private suspend fun register(current: OnboardingUiState): Boolean {
        // Keep the customer's separators for display; only the body carries E.164.
        val e164 = PhoneCountries.toE164(current.phone, current.phoneCountry)
        // A null means the number could not be put into E.164 for the chosen region. The request
        // is refused locally and nothing is sent.
        if (e164 == null) {
            _state.update { it.copy(rejection = AdultErrorCode.INVALID_PHONE) }
            return false
        }

        val body = OnboardBody(
            name = current.name.trim(),
            email = current.email.trim(),
            phone = e164,
            password = current.password,
            digest = HardwareIdentity.compute(context),
            zoneId = deviceOwnerManager.reportedZoneId(),
        )
        val result = ApiCall.execute {
            api.onboard(body)
        }

        return when (result) {
            is ApiResult.Success -> {
                _state.update { it.copy(reattached = result.value.reattached) }
                // The account is bound either way — a claim that did not take must
                // not present that as a failure of the sign-up.
                enterReferralCode(current.referralCode)
                true
            }
            is ApiResult.Refused -> {
                _state.update { it.copy(rejection = result.code) }
                false
            }
            else -> failed(result)
        }
    }

    private suspend fun signIn(current: OnboardingUiState): Boolean {
        val body = LoginBody(
            email = current.email.trim(),
            password = current.password,
            zoneId = deviceOwnerManager.reportedZoneId(),
        )
        val result = ApiCall.execute {
            api.login(body)
        }

        return when (result) {
            is ApiResult.Success -> {
                // Store the device token when the reply carries one.
                result.value.token?.let { tokens.setDeviceToken(it) }
                true
            }
            is ApiResult.Refused -> {
                _state.update { it.copy(rejection = result.code) }
                false
            }
            else -> failed(result)
        }
    }

    /**
     * Offline marks only `online = false` and leaves `failed` unset. Every other non-success
     * result sets `failed`. The function always returns false, so each branch of a `when` can end
     * with it.
     */
    private fun failed(result: ApiResult<*>): Boolean {
        _state.update {
            if (result is ApiResult.Offline) it.copy(online = false) else it.copy(failed = true)
        }
        return false
    }

    /**
     * Claims the sign-up referral code when one was typed.
     *
     * Run only after the account has bound — never on a refused registration.
     */
    private suspend fun enterReferralCode(raw: String) {
        // An empty or whitespace-only code makes no claim call.
        if (raw.isBlank()) return
        val outcome = ReferralCall.claim(raw) { api.claimReferral(it) }
        // Shape only, never the code itself.
        Log.i(TAG, "Referral code at sign-up: ${outcome::class.java.simpleName}")
    }

    private fun onAccountBound() {
        // The bound flag is written first. Both `deactivate` and `refreshProbes` read it, so
        // deactivation cannot be offered again after this point, even by a later probe.
        protection.setAccountBound(true)
        teardown.abandonLocal()
        revokedTokenHandler.clear()
        AppBlockerService.start(context)
        coordinator.requestImmediateSync()
        // A bound device no longer offers local deactivation.
        _state.update { it.copy(canDeactivate = false) }
    }

    /**
     * Deactivates locally. Refused once an account is bound, while a submit is in
     * flight, or while a deactivation is already running.
     */
    fun deactivate(onDone: () -> Unit) {
        // `canDeactivate` comes from the last probe and may be stale, so the stored bound flag is
        // checked as well. A submit in flight also blocks deactivation.
        if (!_state.value.canDeactivate || protection.accountBound || _state.value.loading) return
        if (_state.value.deactivation == DeactivationPhase.WORKING) return
        // The phase is set before the coroutine launches, so a repeated call returns at the check
        // above. The WORKING phase also blocks `submit`.
        _state.update { it.copy(deactivation = DeactivationPhase.WORKING) }
        viewModelScope.launch {
            val removed = try {
                // Run the teardown off the main thread.
                withContext(Dispatchers.IO) { teardown.beginLocal() }
            } catch (failure: Exception) {
                // Report the failure instead of leaving the phase at WORKING.
                Log.e(TAG, "Local deactivation failed", failure)
                false
            }
            // On success the phase goes to IDLE with `canDeactivate = false`. On failure or an
            // exception it goes to FAILED with `canDeactivate = true`, which leaves deactivation
            // on offer for another try.
            _state.update {
                it.copy(
                    canDeactivate = !removed,
                    deactivation = if (removed) DeactivationPhase.IDLE else DeactivationPhase.FAILED,
                )
            }
            if (removed) onDone()
        }
    }

    // --- Permission handoff ---------------------------------------------------

    /**
     * Re-reads every live signal — network reachability, the onboarding permission
     * states, and whether local deactivation can be offered (not bound and Device Owner).
     */
    fun refreshProbes() {
        // Also runs from `init`, so the first state already carries live permission, network and
        // deactivation values.
        _state.update {
            it.copy(
                online = connectivity.isOnline(),
                permissions = PermissionState(
                    usageGranted = UsageAccess.isGranted(context),
                    restricted = RestrictedSettings.isRestricted(context),
                    callScreening = StrictSessionAudio.isCallScreeningRoleHeld(context),
                    dnd = StrictSessionAudio.isDndGranted(context),
                    batteryExempt = isBatteryExempt(),
                ),
                canDeactivate = !protection.accountBound && isDeviceOwner(),
            )
        }
    }

    /** Opens the usage-access settings. */
    fun openUsageAccess() = UsageAccess.openSettings(context)

    /** The app's own settings page. */
    fun appInfoIntent(): Intent =
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts(PACKAGE_SCHEME, context.packageName, null),
        )

    /** The Do Not Disturb access settings. */
    fun dndSettingsIntent(): Intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)

    /** The system's own ask-right-now exemption dialog — no settings-list hunt. */
    fun batterySettingsIntent(): Intent =
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            .setData(Uri.fromParts(PACKAGE_SCHEME, context.packageName, null))

    /** Marks first-run onboarding done. */
    fun finishOnboarding() {
        firstRun.setOnboardingDone(true)
    }

    private fun isBatteryExempt(): Boolean =
        try {
            // A missing `PowerManager` makes the chain null, and `== true` turns that into false.
            context.getSystemService(PowerManager::class.java)
                ?.isIgnoringBatteryOptimizations(context.packageName) == true
        } catch (e: Exception) {
            Log.w(TAG, "Could not read the battery exemption", e)
            false
        }

    private fun isDeviceOwner(): Boolean =
        try {
            // Any failure to read the state counts as not Device Owner, which leaves local
            // deactivation unavailable.
            DeviceOwnerManager(context).isDeviceOwner()
        } catch (e: Exception) {
            Log.w(TAG, "Could not read the Device Owner state", e)
            false
        }

    private companion object {
        const val TAG = "AdultsOnboardingVm"

        /** The {@code package:} URI scheme the settings-for-one-app screens take. */
        const val PACKAGE_SCHEME = "package"

        // Most characters kept from a typed referral code.
        const val MAX_REFERRAL_TYPED = 16
    }
}
