/*
 * Renders the referral screen from state the caller supplies and sends every action back through
 * callbacks. ReferralScreenBody picks one of three bodies (figures, a load error with retry, or a
 * spinner) and layers a toast over them. The figures body adds copy and share actions that go
 * straight to the Android clipboard and share sheet, an optional withdrawal card and, while the
 * member has no referrer, a claim form. The claim's progress arrives as a ReferralClaimPhase,
 * which the form reads to lock input, spin the button or show a refusal. Money arrives in minor
 * units and is formatted as pounds.
 */
package com.obtalio.core.design.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextDirection
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.R
import com.obtalio.core.design.Spacing
import java.text.NumberFormat

/** Where a referral-code claim stands. */
sealed interface ReferralClaimPhase {
    /**
     * Idle and Done carry nothing, and the claim form treats them alike. Only Refused has a
     * message, which the field shows as its error.
     */
    data object Idle : ReferralClaimPhase
    data object Sending : ReferralClaimPhase
    data object Done : ReferralClaimPhase

    /** The server refused the code; [message] says why. */
    data class Refused(val message: String) : ReferralClaimPhase
}

/**
 * The referral screen: the balance and figures, the member's code to copy or share, how the
 * reward works, a withdrawal through support (when [onOpenSupport] is set) and, until the member
 * has a referrer, a field to claim a friend's code. [acknowledgement] shows as a toast until
 * [onDismissAcknowledgement] clears it with null.
 */
@Composable
fun ReferralScreenBody(
    figures: ReferralFigures?,
    loadFailed: Boolean,
    claim: ReferralClaimPhase,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onSubmitCode: (String) -> Unit,
    onOpenSupport: ((String) -> Unit)?,
    acknowledgement: String?,
    onDismissAcknowledgement: (String?) -> Unit,
) {
    // Holds the copy notice locally, since a copy is a screen-local event with no caller state
    // behind it.
    var copied by remember { mutableStateOf<String?>(null) }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            ObtalioTopBar(title = stringResource(R.string.referral_title), onBack = onBack)
            // Figures take precedence over loadFailed, so a screen that already has figures keeps
            // showing them. The error state appears only when there are no figures and loading
            // failed; otherwise the spinner shows.
            when {
                figures != null -> Column(
                    Modifier.fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = Spacing.gutter)
                        .padding(top = Spacing.md, bottom = Spacing.xl),
                    verticalArrangement = Arrangement.spacedBy(Spacing.md),
                ) {
                    // stringResource is a composable call and cannot run inside a click lambda, so
                    // the text is resolved here and captured. The same holds for the withdrawal
                    // message and the share text.
                    val copiedText = stringResource(R.string.referral_copied)
                    ReferralFiguresPart(figures, onCopied = { copied = copiedText })
                    if (onOpenSupport != null) {
                        val message = stringResource(R.string.referral_withdraw_message)
                        ObtalioCard {
                            Text(stringResource(R.string.referral_withdraw), style = MaterialTheme.typography.titleMedium)
                            GhostButton(stringResource(R.string.referral_withdraw_action), { onOpenSupport(message) })
                        }
                    }
                    if (!figures.hasReferrer) ClaimCard(claim, onSubmitCode)
                }
                loadFailed -> EmptyState(
                    stringResource(R.string.referral_load_failed),
                    icon = Glyph.ALERT,
                    actionLabel = stringResource(R.string.referral_retry),
                    onAction = onRetry,
                )
                else -> LoadingBlock()
            }
        }
        // A pending acknowledgement outranks the copy notice, and dismissing clears whichever one
        // is showing. If both were set, clearing the acknowledgement lets the copy notice appear
        // next.
        ObtalioToastHost(
            message = acknowledgement ?: copied,
            onDismiss = { if (acknowledgement != null) onDismissAcknowledgement(null) else copied = null },
        )
    }
}

/** The balance, the counts, the code with its copy and share actions, and how it works. */
@Composable
private fun ReferralFiguresPart(figures: ReferralFigures, onCopied: () -> Unit) {
    val context = LocalContext.current
    val shareText = stringResource(R.string.referral_share_message, figures.code)
    ObtalioCard {
        FieldLabel(stringResource(R.string.referral_balance))
        Text(pounds(figures.balanceMinor), style = ObtalioTheme.textStyles.numeralLarge, color = ObtalioTheme.colors.accent)
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.xs)) {
            Text(stringResource(R.string.referral_paid_so_far), style = ObtalioTheme.textStyles.caption, color = ObtalioTheme.colors.textSoft)
            Text(pounds(figures.paidMinor), style = ObtalioTheme.textStyles.caption)
        }
    }
    StatStrip(
        listOf(
            StatItem(figures.referredCount.toString(), stringResource(R.string.referral_joined)),
            StatItem(figures.earnedCount.toString(), stringResource(R.string.referral_subscribed)),
        ),
    )
    ObtalioCard {
        FieldLabel(stringResource(R.string.referral_your_code))
        // Forcing left-to-right keeps the code's characters in order under right-to-left locales.
        Text(
            figures.code,
            style = ObtalioTheme.textStyles.numeral.copy(textDirection = TextDirection.Ltr),
            modifier = Modifier.padding(vertical = Spacing.xs),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
            // The code is both the clip's label and its text. The copy notice is raised only after
            // the clip is set.
            GhostButton(
                stringResource(R.string.referral_copy),
                {
                    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                        .setPrimaryClip(ClipData.newPlainText(figures.code, figures.code))
                    onCopied()
                },
            )
            GhostButton(
                stringResource(R.string.referral_share),
                {
                    // A plain-text send wrapped in a chooser with no title, so the system always
                    // asks which app to share with.
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareText)
                    context.startActivity(Intent.createChooser(send, null))
                },
            )
        }
    }
    Text(stringResource(R.string.referral_how), style = MaterialTheme.typography.bodyMedium, color = ObtalioTheme.colors.textSoft)
    Text(pounds(figures.rewardMinor), style = MaterialTheme.typography.titleMedium, color = ObtalioTheme.colors.accent)
}

/** The field for a friend's code; a refusal shows under it. */
@Composable
private fun ClaimCard(claim: ReferralClaimPhase, onSubmitCode: (String) -> Unit) {
    // rememberSaveable keeps the typed code across configuration changes such as rotation.
    var entered by rememberSaveable { mutableStateOf("") }
    ObtalioCard {
        Text(stringResource(R.string.referral_enter_title), style = MaterialTheme.typography.titleMedium)
        // Input is locked while a claim is Sending, and a Refused phase shows its message as the
        // field's error. The field types in capitals and left to right, as the code is displayed.
        ObtalioTextField(
            value = entered,
            onValueChange = { entered = it },
            label = stringResource(R.string.referral_enter_label),
            error = (claim as? ReferralClaimPhase.Refused)?.message,
            capitalization = KeyboardCapitalization.Characters,
            ltr = true,
            enabled = claim != ReferralClaimPhase.Sending,
        )
        // The code is sent trimmed, and the button stays disabled until something other than
        // whitespace is typed.
        PrimaryButton(
            label = stringResource(R.string.referral_enter_action),
            onClick = { onSubmitCode(entered.trim()) },
            modifier = Modifier.padding(top = Spacing.sm),
            enabled = entered.isNotBlank(),
            loading = claim == ReferralClaimPhase.Sending,
        )
    }
}

/** [minor] units as pounds: whole pounds bare, otherwise with two decimals. */
@Composable
private fun pounds(minor: Int): String {
    // Uses the default locale's number format, so separators follow the device. 1500 gives 15;
    // 1550 gives 15.50 because the two-digit minimum keeps the trailing zero; 1505 gives 15.05.
    val format = NumberFormat.getNumberInstance().apply {
        minimumFractionDigits = if (minor % MINOR_PER_POUND == 0) 0 else 2
        maximumFractionDigits = 2
    }
    return stringResource(R.string.referral_pounds, format.format(minor / MINOR_PER_POUND.toDouble()))
}

private const val MINOR_PER_POUND = 100
