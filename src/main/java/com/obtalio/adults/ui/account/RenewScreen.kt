/*
 * Draws the renewal or subscribe offer and routes every tap back to a RenewViewModel. RenewScreen
 * collects five view-model flows, re-requests missing prices on each resume, and packs the
 * view-model callbacks into one RenewActions. It then passes plain values to RenewContent, which
 * holds no view-model reference. Inside, the CheckoutPhase decides what the pay half shows: a
 * waiting panel, a paid panel, or the pay button with an optional failure line. Redemption runs on
 * its own RedeemPhase through RedeemCard, beside checkout.
 */
package com.obtalio.adults.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obtalio.adults.R
import com.obtalio.adults.ui.UiFormats
import com.obtalio.core.design.Border
import com.obtalio.core.design.IconSize
import com.obtalio.core.design.Spacing
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.components.CircleIconButton
import com.obtalio.core.design.components.GlyphIcon
import com.obtalio.core.design.components.Glyph
import com.obtalio.core.design.components.KhatamMark
import com.obtalio.core.design.components.LatticeBackdrop
import com.obtalio.core.design.components.OfflineStrip
import com.obtalio.core.design.components.PrimaryButton
import com.obtalio.core.design.components.ObtalioTextField
import com.obtalio.core.design.components.TextAction
import com.obtalio.core.design.components.goldGlow
import com.obtalio.core.design.components.obtalioCard
import com.obtalio.core.network.Instants

// The hero is the brand mark over the lattice backdrop, with a quiet gold wash behind it.
private val HERO_HEIGHT = 136.dp
/**
 * Size passed to KhatamMark inside the hero.
 */
private val HERO_MARK = 64.dp
/**
 * Cell size and fade for the LatticeBackdrop that fills the hero box.
 */
private val HERO_LATTICE_CELL = 36.dp
private const val HERO_LATTICE_FADE = 0.6f
/**
 * Radius and alpha handed to goldGlow on the box that wraps the mark.
 */
private val HERO_GLOW_RADIUS = 80.dp
private const val HERO_GLOW_ALPHA = 0.22f

/** Breathing room between the title block and the first plan card. */
private val TITLE_TO_PLANS = 28.dp

/** A little more room after the featured yearly card than after the monthly one. */
private val FEATURED_GAP = 14.dp

/**
 * Gap after every card that is not the yearly one. PlanChoice adds a spacer after each card, the
 * last included.
 */
private val PLAN_GAP = 10.dp

/** Alpha of the accent line around the paid panel. */
private const val PAID_LINE_ALPHA = 0.6f

/** Timezone used for the dates shown on this screen. */
private const val DEFAULT_ZONE = "Africa/Cairo"

/**
 * The renewal / subscribe offer: pay through checkout, or redeem a code. The view is a thin shell
 * over [RenewContent].
 */
@Composable
fun RenewScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: RenewViewModel = hiltViewModel(),
) {
    // Each flow feeds one argument of RenewContent. collectAsStateWithLifecycle stops collecting
    // while the screen is below STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val plan by viewModel.plan.collectAsStateWithLifecycle()
    val phase by viewModel.checkout.collectAsStateWithLifecycle()
    val prices by viewModel.prices.collectAsStateWithLifecycle()
    val redeemPhase by viewModel.redemptionPhase.collectAsStateWithLifecycle()

    // Keyed on viewModel, so the effect restarts if the instance changes. The block runs on every
    // ON_RESUME, the first one included. The pause block is empty because the retry leaves nothing
    // to undo.
    LifecycleResumeEffect(viewModel) {
        // Prices are re-asked on resume so a lane unquoted at launch prices itself once the
        // network allows.
        viewModel.retryMissingPrices()
        onPauseOrDispose {}
    }

    // Kept across recompositions so RenewContent gets the same RenewActions each time. The bound
    // method references are rebuilt only when viewModel or onBack changes.
    val actions = remember(viewModel, onBack) {
        RenewActions(
            onBack = onBack,
            onSelectPlan = viewModel::selectPlan,
            onPay = viewModel::pay,
            onCouponEdited = viewModel::clearCheckoutOutcome,
            onCheckNow = viewModel::checkNow,
            onAbandon = viewModel::abandonCheckout,
            onRedeem = viewModel::redeem,
            onRedeemEdited = viewModel::clearRedemption,
        )
    }

    // Takes plain values only, so it can be driven without a view model.
    RenewContent(state, plan, phase, prices, redeemPhase, actions, modifier)
}

@Composable
internal fun RenewContent(
    state: RenewUiState,
    plan: CheckoutPlan,
    phase: CheckoutPhase,
    prices: PlanPrices,
    redeemPhase: RedeemPhase,
    actions: RenewActions,
    modifier: Modifier = Modifier,
) {
    // Padding comes after verticalScroll, so the gutter is applied inside the scrolled content.
    Column(
        modifier =
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Spacing.gutter),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // zIndex(1f) draws this row over later siblings, such as the hero, wherever they overlap
        // it.
        Row(
            modifier = Modifier.fillMaxWidth().zIndex(1f).padding(top = Spacing.xs),
        ) {
            CircleIconButton(
                Glyph.BACK,
                stringResource(com.obtalio.core.design.R.string.obtalio_back),
                actions.onBack,
            )
        }
        // The strip appears only while offline, and it is lifted over later siblings like the back
        // row.
        if (!state.online) {
            OfflineStrip(stringResource(R.string.offline), Modifier.zIndex(1f))
        }

        RenewHero()
        // The heading reads as a renewal while protection is on, and as a subscription offer
        // otherwise.
        Text(
            text =
            stringResource(
                if (state.protectionOn) R.string.renew_cta else R.string.subscribe_cta,
            ),
            modifier = Modifier.semantics { heading() },
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.displaySmall,
        )
        // The end date shows only while protection is on and a date is known.
        val anchorMs = state.expiresAtMs
        // Copying expiresAtMs into a local val lets the null check smart-cast it for the call
        // below.
        if (state.protectionOn && anchorMs != null) {
            Text(
                text =
                stringResource(
                    R.string.renew_ends_on,
                    UiFormats.date(anchorMs, DEFAULT_ZONE),
                ),
                modifier = Modifier.padding(top = Spacing.xs),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        Spacer(Modifier.height(TITLE_TO_PLANS))

        // The online flag goes down so the pay button can disable itself offline.
        PaySection(plan, phase, prices, state.online, actions)

        OrDivider()

        // Redemption gets only its own phase and two callbacks. It never sees the checkout phase
        // or the plan.
        RedeemCard(redeemPhase, actions.onRedeem, actions.onRedeemEdited)

        Spacer(Modifier.height(Spacing.xs))
        // "Later" leaves through the same onBack as the back button.
        TextAction(stringResource(R.string.renew_later), onClick = actions.onBack)
        Spacer(Modifier.height(Spacing.sm))
        // Pads the end of the scroll by the navigation-bar inset so the last action is not hidden
        // behind it.
        Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
    }
}

@Composable
private fun RenewHero() {
    // matchParentSize sizes the lattice to this box (full width by HERO_HEIGHT) without the
    // lattice affecting that size.
    Box(
        modifier = Modifier.fillMaxWidth().height(HERO_HEIGHT),
        contentAlignment = Alignment.Center,
    ) {
        LatticeBackdrop(
            modifier = Modifier.matchParentSize(),
            cell = HERO_LATTICE_CELL,
            fade = HERO_LATTICE_FADE,
        )
        // A quiet gold wash behind the mark, then the mark itself.
        Box(
            modifier = Modifier.goldGlow(HERO_GLOW_RADIUS, HERO_GLOW_ALPHA, true),
            contentAlignment = Alignment.Center,
        ) {
            KhatamMark(HERO_MARK)
        }
    }
}

/**
 * The pay half: plan choice, the optional coupon field, and the pay action. A refused coupon is
 * fixed in the field and paid again.
 */
@Composable
private fun PaySection(
    plan: CheckoutPlan,
    phase: CheckoutPhase,
    prices: PlanPrices,
    online: Boolean,
    actions: RenewActions,
) {
    // The coupon text survives process death via rememberSaveable. A coupon refused last time
    // opens the field with the refusal already on screen.
    var coupon by rememberSaveable { mutableStateOf("") }
    // The initial value is read only on first composition. A refusal that arrives later does not
    // open the field by itself, and nothing here closes it once opened.
    var showCoupon by
    rememberSaveable { mutableStateOf(phase is CheckoutPhase.CouponRefused) }
    // busy covers both in-flight phases and disables plan choice, the coupon controls and the pay
    // button. opening only swaps the button label.
    val busy = phase is CheckoutPhase.Opening || phase is CheckoutPhase.Waiting
    val opening = phase is CheckoutPhase.Opening

    // Plans cannot change while a checkout is opening or waiting.
    PlanChoice(plan, prices, enabled = !busy, actions.onSelectPlan)

    if (showCoupon) {
        Spacer(Modifier.height(Spacing.xs))
        // Every keystroke calls clearCheckoutOutcome. A CouponRefused phase therefore clears as
        // soon as the user edits, and the error text below disappears with it.
        ObtalioTextField(
            value = coupon,
            onValueChange = {
                coupon = it
                // An edit is a fix in progress — the stale outcome steps off the screen so the
                // fresh attempt's outcome has the whole line to itself.
                actions.onCouponEdited()
            },
            label = stringResource(R.string.coupon_field),
            keyboardType = KeyboardType.Ascii,
            singleLine = true,
            capitalization = KeyboardCapitalization.Characters,
            imeAction = ImeAction.Done,
            enabled = !busy,
            error =
            if (phase is CheckoutPhase.CouponRefused) {
                // The refusal appears on the field itself, not in the outcome line under the
                // button.
                stringResource(R.string.coupon_refused)
            } else {
                null
            },
        )
        // After the field the gap is Spacing.md; after the link it is Spacing.xs (see the else
        // branch).
        Spacer(Modifier.height(Spacing.md))
    } else {
        // A link-style action that reveals the coupon field.
        TextAction(
            stringResource(R.string.coupon_add),
            onClick = { showCoupon = true },
            enabled = !busy,
            color = ObtalioTheme.colors.accent,
        )
        Spacer(Modifier.height(Spacing.xs))
    }

    // Waiting and Paid replace the pay button entirely. Every other phase (idle, Opening,
    // CouponRefused, Declined, Failed) keeps the button and its outcome line.
    if (phase is CheckoutPhase.Waiting) {
        WaitingPanel(onCheckNow = actions.onCheckNow, onAbandon = actions.onAbandon)
    } else if (phase is CheckoutPhase.Paid) {
        PaidPanel(phase.expiresAt)
    } else {
        // Sends the typed coupon only once the field has been opened. Otherwise it sends "" even
        // if saved text exists.
        PrimaryButton(
            label = stringResource(if (opening) R.string.pay_opening else R.string.renew_pay_now),
            onClick = { actions.onPay(if (showCoupon) coupon else "") },
            modifier = Modifier.fillMaxWidth(),
            // Offline reads as disabled, not erroring-on-tap; waiting/opening are in flight.
            // A refused/failed attempt keeps the button live — the fix-and-re-pay path.
            enabled = online && !busy,
        )
        // Only Declined and Failed produce a line here. The Polite live region lets screen readers
        // announce it when it appears.
        outcomeLine(phase)?.let { line ->
            Text(
                text = line,
                modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(top = Spacing.xs)
                    .semantics { liveRegion = LiveRegionMode.Polite },
                color = ObtalioTheme.colors.danger,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun PlanChoice(
    plan: CheckoutPlan,
    prices: PlanPrices,
    enabled: Boolean,
    onSelect: (CheckoutPlan) -> Unit,
) {
    // A non-null saving is read as meaning the yearly price is Quoted. The cast below depends on
    // that to get the currency.
    val saving = prices.yearlySavingMinor()
    val savingLabel =
        saving?.let {
            stringResource(
                R.string.renew_save,
                amountLabel(it, (prices.yearly as PlanPrice.Quoted).currency),
            )
        }
    Column(modifier = Modifier.fillMaxWidth().selectableGroup()) {
        // Walks the plans in enum order. YEARLY is the featured card with the saving badge, and
        // every other entry is titled as monthly.
        CheckoutPlan.entries.forEach { entry ->
            val featured = entry == CheckoutPlan.YEARLY
            val headline =
                stringResource(if (featured) R.string.plan_yearly else R.string.plan_monthly)
            SelectablePlanCard(
                name = headline,
                price = prices[entry],
                selected = plan == entry,
                onSelect = { onSelect(entry) },
                featured = featured,
                saving = if (featured) savingLabel else null,
                enabled = enabled,
            )
            // The featured card is followed by FEATURED_GAP, so with two entries ordered monthly
            // then yearly, the gaps are 10 dp then 14 dp.
            Spacer(Modifier.height(if (featured) FEATURED_GAP else PLAN_GAP))
        }
    }
}

/**
 * The waiting panel: no clock on screen — only the spinner that says "checking", a refresh probe
 * and the quiet way out.
 */
@Composable
private fun WaitingPanel(onCheckNow: () -> Unit, onAbandon: () -> Unit) {
    // The Polite live region announces the "checking" text when the panel replaces the pay button.
    Column(
        modifier =
        Modifier
            .fillMaxWidth()
            .obtalioCard(elevated = false)
            .padding(horizontal = Spacing.lg, vertical = Spacing.md)
            .semantics { liveRegion = LiveRegionMode.Polite },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(IconSize.inline),
                strokeWidth = Border.strong,
                color = ObtalioTheme.colors.accent,
            )
            Text(
                text = stringResource(R.string.renew_checking),
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // Refresh calls checkNow for an immediate status probe. Cancel calls abandonCheckout,
        // which leaves the waiting state.
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            TextAction(
                stringResource(R.string.renew_refresh),
                onClick = onCheckNow,
                color = ObtalioTheme.colors.accent,
            )
            TextAction(stringResource(R.string.common_cancel), onClick = onAbandon)
        }
    }
}

@Composable
private fun PaidPanel(expiresAt: String?) {
    // The border uses the accent colour at PAID_LINE_ALPHA to set the paid state apart from the
    // plain waiting card.
    Column(
        modifier =
        Modifier
            .fillMaxWidth()
            .obtalioCard(
                borderColor = ObtalioTheme.colors.accent.copy(alpha = PAID_LINE_ALPHA),
                elevated = false,
            )
            .padding(horizontal = Spacing.lg, vertical = Spacing.lg)
            .semantics { liveRegion = LiveRegionMode.Polite },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
        ) {
            GlyphIcon(
                Glyph.CHECK,
                tint = ObtalioTheme.colors.accent,
                size = IconSize.inline,
            )
            Text(
                text = stringResource(R.string.renew_paid),
                color = ObtalioTheme.colors.accent,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // The end date appears only when toEpochMillis returns a value for expiresAt. It is
        // formatted in DEFAULT_ZONE, like the heading date.
        Instants.toEpochMillis(expiresAt)?.let { ms ->
            Text(
                text = stringResource(R.string.renew_ends_on, UiFormats.date(ms, DEFAULT_ZONE)),
                modifier = Modifier.padding(top = Spacing.xxs),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

// The failure line under the pay button, or null when the phase has nothing to report.
@Composable
private fun outcomeLine(phase: CheckoutPhase): String? = when (phase) {
    // outcomeLine is composable only because stringResource needs composition. Declined and Failed
    // are matched as objects and map to two different messages.
    CheckoutPhase.Declined -> stringResource(R.string.renew_payment_failed)
    CheckoutPhase.Failed -> stringResource(R.string.renew_checkout_failed)
    else -> null
}
