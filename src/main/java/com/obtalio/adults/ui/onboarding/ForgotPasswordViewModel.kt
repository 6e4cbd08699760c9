package com.obtalio.adults.ui.onboarding

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obtalio.adults.network.AdultsApi
import com.obtalio.core.design.components.ForgotPasswordState
import com.obtalio.core.network.ApiCall
import com.obtalio.core.network.ApiResult
import com.obtalio.core.network.dto.PasswordForgotBody
import com.obtalio.core.network.dto.PasswordResetBody
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The two ends of a password reset: ask for the code, then reset the password with code + new
 * password. Only one request runs at a time.
 */
@HiltViewModel
class ForgotPasswordViewModel @Inject constructor(
    private val api: AdultsApi,
) : ViewModel() {

    private val mutable = MutableStateFlow(ForgotPasswordState())
    val state: StateFlow<ForgotPasswordState> = mutable.asStateFlow()

    fun sendCode(email: String) =
        run({ ApiCall.execute { api.forgotPassword(PasswordForgotBody(email)) } }) {
            // Only this path sets codeSent, and a later failure leaves it true.
            mutable.update { it.copy(codeSent = true) }
        }

    /** [onDone] runs only on success. */
    fun reset(email: String, code: String, newPassword: String, onDone: () -> Unit) =
        run(
            { ApiCall.execute { api.resetPassword(PasswordResetBody(email, code.trim(), newPassword)) } },
            onDone,
        )

    private fun run(call: suspend () -> ApiResult<*>, onSuccess: () -> Unit) {
        // A call made while busy is dropped, not queued, and its onSuccess never runs.
        if (mutable.value.busy) return
        mutable.update { it.copy(busy = true) }
        viewModelScope.launch {
            val result = call()
            // One update clears busy and sets refusal together, so a success also wipes a refusal
            // left by an earlier failed attempt.
            mutable.update {
                it.copy(busy = false, refusal = if (result is ApiResult.Success) null else refusalOf(result))
            }
            // Runs after the state update, so busy is already false when onSuccess fires.
            if (result is ApiResult.Success) onSuccess()
        }
    }
}
