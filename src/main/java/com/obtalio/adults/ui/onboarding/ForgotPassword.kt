package com.obtalio.adults.ui.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obtalio.core.design.components.ForgotPasswordBody
import com.obtalio.core.design.components.ForgotRefusal
import com.obtalio.core.network.ApiResult

/**
 * The forgot-password screen: the shared body fed by the view-model's state.
 * After a successful reset, [onDone] receives the email that was used.
 */
@Composable
fun ForgotPasswordScreen(
    initialEmail: String,
    onBack: () -> Unit,
    onDone: (email: String) -> Unit,
    viewModel: ForgotPasswordViewModel = hiltViewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, so the form skips updates in the
    // background and shows the latest state on return.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // onDone reports the email passed to reset, not initialEmail, so the caller gets the address
    // that was actually submitted.
    ForgotPasswordBody(
        initialEmail = initialEmail,
        state = state,
        onBack = onBack,
        onSendCode = viewModel::sendCode,
        onReset = { email, code, newPassword -> viewModel.reset(email, code, newPassword, onDone = { onDone(email) }) },
    )
}

/**
 * Maps a reset outcome to the refusal the form shows: offline when there was
 * no connection, an invalid code when the server refused, and a general
 * failure for anything else.
 */
fun refusalOf(result: ApiResult<*>): ForgotRefusal = when (result) {
    is ApiResult.Offline -> ForgotRefusal.OFFLINE
    is ApiResult.Refused -> ForgotRefusal.INVALID_CODE
    else -> ForgotRefusal.FAILED
}
