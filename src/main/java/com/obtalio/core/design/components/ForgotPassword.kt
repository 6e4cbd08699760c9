/*
 * Draws the two-step password-reset screen and checks the new password before handing it on. The
 * typed values live in saveable state inside the composable, while progress comes from the
 * caller's state: busy, codeSent and refusal. The code and password fields appear only once that
 * state reports codeSent. onReset is reached only after resetProblem returns null. One problem id
 * connects the save button to the two password fields, and each field shows only its own message.
 */
package com.obtalio.core.design.components

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.R
import com.obtalio.core.design.Spacing

/** Why the server did not take a forgot-password step. */
enum class ForgotRefusal { OFFLINE, INVALID_CODE, FAILED }

/**
 * The forgot-password flow: the e-mail and "send code" first; once [ForgotPasswordState.codeSent],
 * the code, the new password twice, save and resend. The new password is checked here
 * ([resetProblem]) before [onReset] gets the e-mail, the code and the password.
 */
@Composable
fun ForgotPasswordBody(
    initialEmail: String,
    state: ForgotPasswordState,
    onBack: () -> Unit,
    onSendCode: (email: String) -> Unit,
    onReset: (email: String, code: String, newPassword: String) -> Unit,
) {
    // Seeded from initialEmail only on first composition; rememberSaveable keeps the typed value
    // across recreation, so a later initialEmail is not picked up.
    var email by rememberSaveable { mutableStateOf(initialEmail) }
    var code by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }
    // Shown only after a save was tried, and cleared by the next edit of either password.
    var problem by rememberSaveable { mutableStateOf<Int?>(null) }
    Column(Modifier.fillMaxSize()) {
        ObtalioTopBar(title = stringResource(R.string.forgot_title), onBack = onBack)
        Column(
            Modifier.fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Spacing.gutter)
                .padding(top = Spacing.md, bottom = Spacing.xl),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            // Locked while state.busy, so the address cannot change while a request runs.
            ObtalioTextField(
                value = email,
                onValueChange = { email = it },
                label = stringResource(R.string.forgot_email),
                keyboardType = KeyboardType.Email,
                ltr = true,
                enabled = !state.busy,
            )
            // Before a code is sent only the send button shows; once codeSent is set it is
            // replaced by the code, password, save and resend controls, and the send button does
            // not come back.
            if (!state.codeSent) {
                PrimaryButton(
                    label = stringResource(R.string.forgot_send),
                    onClick = { onSendCode(email.trim()) },
                    enabled = email.isNotBlank(),
                    loading = state.busy,
                )
            } else {
                Text(stringResource(R.string.forgot_sent), style = MaterialTheme.typography.bodyMedium, color = ObtalioTheme.colors.textSoft)
                ObtalioTextField(
                    value = code,
                    onValueChange = { code = it },
                    label = stringResource(R.string.forgot_code),
                    keyboardType = KeyboardType.Number,
                    ltr = true,
                )
                // Shows an error only when problem holds the too-short id; typing here resets
                // problem to null, which also clears any mismatch message under the confirm field.
                ObtalioTextField(
                    value = password,
                    onValueChange = { password = it; problem = null },
                    label = stringResource(R.string.forgot_new_password),
                    error = problem?.takeIf { it == R.string.forgot_too_short }?.let { stringResource(it) },
                    isPassword = true,
                )
                // Shows only the mismatch message, and typing here clears the too-short message
                // above as well.
                ObtalioTextField(
                    value = confirm,
                    onValueChange = { confirm = it; problem = null },
                    label = stringResource(R.string.forgot_confirm),
                    error = problem?.takeIf { it == R.string.forgot_mismatch }?.let { stringResource(it) },
                    isPassword = true,
                )
                // Validation runs on click, not while typing: problem is set first and then read
                // back, so onReset runs only when resetProblem found nothing. Example: "abc" twice
                // puts too-short under the new password; "abcdefgh" with "abcdefgx" puts mismatch
                // under the confirm field. The password goes out untrimmed while e-mail and code
                // are trimmed. An empty confirm does not disable the button; it is caught as a
                // mismatch.
                PrimaryButton(
                    label = stringResource(R.string.forgot_save),
                    onClick = {
                        problem = resetProblem(password, confirm)
                        if (problem == null) onReset(email.trim(), code.trim(), password)
                    },
                    enabled = code.isNotBlank() && password.isNotEmpty(),
                    loading = state.busy,
                )
                // Resend reuses onSendCode with the current trimmed e-mail and is off while busy.
                TextAction(
                    label = stringResource(R.string.forgot_resend),
                    onClick = { onSendCode(email.trim()) },
                    enabled = !state.busy,
                )
            }
            // A refusal from the caller's state shows under the controls in the danger colour; the
            // polite live region lets accessibility services announce it without moving focus. The
            // when is exhaustive, so a new ForgotRefusal value needs a message here.
            state.refusal?.let { refusal ->
                Text(
                    stringResource(
                        when (refusal) {
                            ForgotRefusal.OFFLINE -> R.string.forgot_offline
                            ForgotRefusal.INVALID_CODE -> R.string.forgot_invalid_code
                            ForgotRefusal.FAILED -> R.string.forgot_failed
                        },
                    ),
                    color = ObtalioTheme.colors.danger,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                )
            }
        }
    }
}

/** What is wrong with a new [password] and its [confirm]ation, as a message; null when nothing is. */
@StringRes
internal fun resetProblem(password: String, confirm: String): Int? = when {
    // Length is checked first, so a short password that also differs from its confirmation reports
    // only too-short. length counts UTF-16 chars: seven fail, eight pass.
    password.length < MIN_PASSWORD -> R.string.forgot_too_short
    password != confirm -> R.string.forgot_mismatch
    else -> null
}

/** The shortest password the account takes. */
private const val MIN_PASSWORD = 8
