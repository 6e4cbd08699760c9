package com.obtalio.adults.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp

import com.obtalio.adults.R
import com.obtalio.adults.ui.UiFormats
import com.obtalio.core.design.IconSize
import com.obtalio.core.design.Spacing
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.components.GhostButton
import com.obtalio.core.design.components.GlyphIcon
import com.obtalio.core.design.components.Glyph
import com.obtalio.core.design.components.ObtalioCard
import com.obtalio.core.design.components.ObtalioTextField
import com.obtalio.core.network.Instants
import com.obtalio.core.network.redemption.RedeemOutcome
import com.obtalio.core.network.redemption.RedemptionCode

/**
 * The expiry date is always formatted in this zone, whatever the device's own zone is.
 */
private const val DEFAULT_ZONE = "Africa/Cairo"

/**
 * Turn a code into access: a titled card with the code field and the action that
 * lights up with a complete code.
 */
@Composable
fun RedeemCard(
    phase: RedeemPhase,
    onRedeem: (code: String) -> Unit,
    onEdit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Saved with the screen so a code the visitor has already typed is not lost.
    var code by rememberSaveable { mutableStateOf("") }
    // Derived anew from the raw text on every composition: the field shows display, the action
    // sends canonical, and complete gates the action.
    val formatted = RedemptionCode.forField(code)
    // While working, both the field and the action are disabled, so neither the code nor a second
    // request can change mid-flight.
    val working = phase is RedeemPhase.Working

    ObtalioCard(modifier) {
        Text(
            text = stringResource(R.string.redeem_title),
            // Announces this card as its own region when a screen reader travels
            // heading to heading.
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.titleLarge,
        )
        Spacer(Modifier.height(Spacing.sm))

        val outcome = (phase as? RedeemPhase.Answered)?.outcome
        // Null unless the phase is Answered with an outcome that has a message, so Working,
        // Activated and SignedOut show no supporting text.
        val failure = outcome?.let(::redeemFailureMessage)?.let { stringResource(it) }
        val density = LocalDensity.current
        // Clearing the label's floated half-line is what brings the action below it to
        // the field's centre, so the action is measured from the bare field's height.
        val floatedLabel = floatedLabelRoom()
        // Holds the last height measured while no failure message showed, so the message never
        // stretches the button. It starts Unspecified, whose value is NaN, so the button uses
        // Spacing.buttonHeight until the first measure. With a 16sp label line at font scale 1,
        // floatedLabel is 8dp, and a 56dp field gives a 48dp button starting 8dp down.
        var fieldHeight by remember { mutableStateOf(Dp.Unspecified) }

        // The field and its action are a pair: the action takes the field's height, so
        // it reads as its button rather than as content sitting beside it.
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            ObtalioTextField(
                value = formatted.display,
                onValueChange = { code = it; onEdit() },
                label = stringResource(R.string.redeem_field),
                modifier = Modifier
                    .weight(1f)
                    // Measure the bare field, before the wrapped failure message can make
                    // it taller than the button it is pairing off against.
                    .onSizeChanged { if (failure == null) fieldHeight = with(density) { it.height.toDp() } },
                error = failure,
                keyboardType = KeyboardType.Ascii,
                capitalization = KeyboardCapitalization.Characters,
                imeAction = ImeAction.Done,
                enabled = !working,
            )
            // Its label switches while working, and it stays disabled until the code is complete.
            GhostButton(
                text = stringResource(
                    if (working) R.string.redeem_working else R.string.redeem_action,
                ),
                onClick = { onRedeem(formatted.canonical) },
                modifier = Modifier
                    .padding(top = floatedLabel)
                    .height(if (fieldHeight.value.isNaN()) Spacing.buttonHeight else fieldHeight - floatedLabel),
                enabled = formatted.complete && !working,
                loading = false,
                color = ObtalioTheme.colors.accent,
            )
        }

        (outcome as? RedeemOutcome.Activated)?.let {
            Spacer(Modifier.height(Spacing.md))
            // Only an Activated outcome carries expiresAt, so the confirmation appears only then.
            RedeemDone(it.expiresAt)
        }
    }

    // The code has done its work; nobody should have to erase it.
    LaunchedEffect(phase) {
        // Keyed on phase, so it runs only when the phase changes. Failed outcomes leave the code
        // in place so it can be corrected.
        if ((phase as? RedeemPhase.Answered)?.outcome is RedeemOutcome.Activated) code = ""
    }
}

/** Half the line height of a floated field label. */
@Composable
private fun floatedLabelRoom(): Dp =
    with(LocalDensity.current) { MaterialTheme.typography.bodySmall.lineHeight.toDp() / 2 }

@Composable
private fun RedeemDone(expiresAt: String) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GlyphIcon(Glyph.CHECK, null, ObtalioTheme.colors.accent, IconSize.inline)
            Text(
                text = stringResource(R.string.redeem_done),
                color = ObtalioTheme.colors.accent,
                style = MaterialTheme.typography.titleSmall,
            )
        }
        // The expiry date is shown only when it can be parsed.
        Instants.toEpochMillis(expiresAt)?.let { millis ->
            Text(
                text = stringResource(R.string.renew_ends_on, UiFormats.date(millis, DEFAULT_ZONE)),
                modifier = Modifier.padding(top = Spacing.xxs),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * The message shown for each outcome; success and signing out show none.
 */
@androidx.annotation.StringRes
private fun redeemFailureMessage(outcome: RedeemOutcome): Int? = when (outcome) {
    is RedeemOutcome.Activated -> null
    // The when is used as a value and has no else branch, so a new RedeemOutcome will not compile
    // until it is mapped here.
    RedeemOutcome.Invalid -> R.string.redeem_invalid
    RedeemOutcome.AlreadyUsed -> R.string.redeem_used
    RedeemOutcome.NotReady -> R.string.redeem_not_ready
    RedeemOutcome.WrongProduct -> R.string.redeem_wrong_product
    RedeemOutcome.Lifetime -> R.string.redeem_lifetime
    RedeemOutcome.DeviceSuspended -> R.string.redeem_suspended
    RedeemOutcome.NoDevice -> R.string.redeem_no_device
    RedeemOutcome.TooManyAttempts -> R.string.redeem_too_many
    RedeemOutcome.Offline -> R.string.redeem_offline
    // SignedOut returns null here, so the card shows no failure text for it.
    RedeemOutcome.SignedOut -> null
    RedeemOutcome.Failed -> R.string.redeem_failed
}
