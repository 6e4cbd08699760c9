/*
 * Shows the referral screen. On first composition it starts the referral load and the account
 * refresh, then gathers both state flows and passes them, with callbacks, to the shared body
 * composable. Submitting a code calls the view model with localized error messages, and its
 * success callback stores the acknowledgement text locally. The support callback exists only while
 * the account state has a support number.
 */
package com.obtalio.adults.ui.account

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obtalio.core.design.R
import com.obtalio.core.design.components.ReferralScreenBody

@Composable
fun ReferralScreen(
    onBack: () -> Unit,
    viewModel: ReferralViewModel = hiltViewModel(),
    account: AccountViewModel = hiltViewModel(),
) {
    val uiState by viewModel.state.collectAsStateWithLifecycle()
    // The account state supplies the support WhatsApp number.
    val accountState by account.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Set to the acknowledgement text once a claim succeeds.
    var acknowledged by remember { mutableStateOf<String?>(null) }
    val entered = stringResource(R.string.referral_entered)
    val messages = ReferralMessages(
        unknown = stringResource(R.string.referral_err_unknown),
        own = stringResource(R.string.referral_err_own),
        already = stringResource(R.string.referral_err_already),
        offline = stringResource(R.string.referral_err_offline),
    )

    // Keyed on Unit, so the load and refresh run once when the screen enters composition and not
    // on each recomposition.
    LaunchedEffect(Unit) {
        viewModel.load()
        account.refresh()
    }

    val figures = uiState.figures
    val loadFailed = uiState.loadFailed
    val claim = uiState.claim

    // Rebuilt only when the view model, messages or text keys change. On a successful claim the
    // view model's callback sets acknowledged, which the body then shows.
    val onSubmit = remember(viewModel, messages, entered) {
        { code: String -> viewModel.claim(code, messages) { acknowledged = entered } }
    }
    // Only offered when a support number is known.
    val supportNumber = accountState.supportWhatsapp
    // With no number, null is passed so the body can leave support out. If supportIntent returns
    // null, nothing is launched.
    val openSupport: ((String) -> Unit)? = if (supportNumber == null) null else remember(account, context) {
        { message: String ->
            account.supportIntent(message)?.let { context.startActivity(it) }
        }
    }

    ReferralScreenBody(
        figures = figures,
        loadFailed = loadFailed,
        claim = claim,
        onBack = onBack,
        onRetry = viewModel::load,
        onSubmitCode = onSubmit,
        onOpenSupport = openSupport,
        acknowledgement = acknowledged,
        onDismissAcknowledgement = { acknowledged = it },
    )
}
