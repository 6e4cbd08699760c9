package com.obtalio.adults.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import com.obtalio.adults.R
import com.obtalio.adults.ui.UiFormats
import com.obtalio.core.design.Border
import com.obtalio.core.design.Shapes
import com.obtalio.core.design.Spacing
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.components.SelectMark
import com.obtalio.core.design.components.obtalioCard

/** The editorial day-plate's tint toward light (dark mode uses surfaceContainerHigh instead). */
private const val DAY_PLATE_TINT = 0.6f

/** Accent alpha of the selected card's edge. */
private const val SELECTED_LINE_ALPHA = 0.75f

/** How far the saving badge lifts above the card's top edge. */
private val BADGE_LIFT = 12.dp

/** Vertical padding of the featured card. */
private val FEATURED_PADDING_V = 24.dp
/**
 * Horizontal gap between the select mark and the plan name.
 */
private val MARK_GAP = 14.dp

/** Price-placeholder (loading skeleton) dimensions. */
private val PLACEHOLDER_WIDTH = 72.dp
private val PLACEHOLDER_TALL = 30.dp
private val PLACEHOLDER_SHORT = 22.dp

/**
 * A tappable plan card: a [SelectMark], the plan name and its price. Tapping anywhere
 * on the card selects it; a selected card gets an accent [Border.focus] edge.
 *
 * [featured] gives the card a tinted plate, a larger price and more vertical padding;
 * [saving], when set, is shown in a [SavingBadge] lifted above the card's top edge.
 * While [price] is not a [PlanPrice.Quoted] a placeholder is drawn instead of the amount.
 */
@Composable
internal fun SelectablePlanCard(
    name: String,
    price: PlanPrice,
    selected: Boolean,
    onSelect: () -> Unit,
    modifier: Modifier = Modifier,
    featured: Boolean = false,
    saving: String? = null,
    enabled: Boolean = true,
) {
    val obtalio = ObtalioTheme.colors
    // Any price other than Quoted leaves amount and currency both null, which makes the price
    // column show the placeholder.
    val quoted = price as? PlanPrice.Quoted
    val amount = quoted?.let { UiFormats.money(it.amountMinor) }
    val currency = quoted?.let { currencyLabel(it.currency) }

    // Room at the top for the saving badge.
    val badgeGutter = if (saving != null) BADGE_LIFT else 0.dp
    // Remembered so the press state survives recomposition. This one source is shared: the
    // selectable draws no indication itself, and the card's ripple reacts to its presses, so the
    // ripple stays off the badge gutter.
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier
            .fillMaxWidth()
            .selectable(
                selected = selected,
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onSelect,
            )
            .padding(top = badgeGutter),
        contentAlignment = Alignment.TopStart,
    ) {
        // Order matters: the indication comes before the inner padding, so the ripple spans the
        // whole card, edge to edge, not just the content area.
        val cardModifier = Modifier.fillMaxWidth()
            .obtalioCard(
                fill = if (featured) featuredPlate() else SolidColor(MaterialTheme.colorScheme.surface),
                borderColor = when {
                    // A selected card changes both the edge colour and the edge width (focus
                    // instead of hairline).
                    selected -> obtalio.accent.copy(alpha = SELECTED_LINE_ALPHA)
                    else -> obtalio.line
                },
                borderWidth = if (selected) Border.focus else Border.hairline,
            )
            // The ripple is drawn on the card, driven by the selectable's interaction source.
            .indication(interaction, ripple())
            .padding(
                horizontal = Spacing.lg,
                vertical = if (featured) FEATURED_PADDING_V else Spacing.lg,
            )
        Row(
            modifier = cardModifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SelectMark(selected = selected)
            Spacer(Modifier.width(MARK_GAP))
            // The weight makes the name take all the remaining width, which pushes the price
            // column to the end edge.
            Text(
                text = name,
                style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier.weight(1f),
            )
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End,
            ) {
                // Amount and currency come from the same Quoted price, so currency is non-null in
                // this branch. The amount style forces left-to-right so the figure keeps its order
                // in right-to-left layouts.
                if (amount != null) {
                    // Featured prices use the accent colour; the rest use onSurface.
                    Text(
                        text = amount,
                        style = (if (featured) ObtalioTheme.textStyles.numeralLarge else ObtalioTheme.textStyles.numeral)
                            .copy(textDirection = TextDirection.Ltr),
                        color = if (featured) obtalio.accent else MaterialTheme.colorScheme.onSurface,
                    )
                    Spacer(Modifier.height(Spacing.xxs))
                    Text(
                        text = currency.orEmpty(),
                        style = ObtalioTheme.textStyles.caption,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    // Featured cards get the taller pill to match their larger numeral.
                    PricePlaceholder(tall = featured)
                }
            }
        }
        // Drawn after the Row so it paints over the card. Offset does not change layout, so the
        // top padding of BADGE_LIFT reserves the room it is lifted into.
        if (saving != null) {
            SavingBadge(
                text = saving,
                modifier = Modifier.offset(x = Spacing.lg, y = -BADGE_LIFT),
            )
        }
    }
}

/**
 * The loading skeleton: a still pill in [ObtalioTheme.colors.line]. Its semantics are
 * cleared so screen readers skip it.
 */
@Composable
private fun PricePlaceholder(tall: Boolean) {
    // Total height is the pill plus twice Spacing.xxs, which keeps it close to the numeral and
    // caption it stands in for.
    Box(
        Modifier
            .clearAndSetSemantics {}
            .padding(vertical = Spacing.xxs)
            .size(width = PLACEHOLDER_WIDTH, height = if (tall) PLACEHOLDER_TALL else PLACEHOLDER_SHORT)
            .clip(Shapes.pill)
            .background(ObtalioTheme.colors.line),
    )
}

/**
 * The saving badge: a pill with a horizontal accent-fill gradient and a hairline edge,
 * its text in onAccentFill (`labelMedium`).
 */
@Composable
private fun SavingBadge(text: String, modifier: Modifier = Modifier) {
    val obtalio = ObtalioTheme.colors
    Box(
        modifier
            .clip(Shapes.pill)
            .background(Brush.horizontalGradient(listOf(obtalio.accentFillRamp.first(), obtalio.accentFill)))
            .border(width = Border.hairline, color = obtalio.accentFillEdge, shape = Shapes.pill)
            .padding(horizontal = Spacing.sm, vertical = Spacing.xxs),
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.labelMedium,
            color = obtalio.onAccentFill,
        )
    }
}

/**
 * The featured plan's plate: a vertical gradient down to the surface colour. Night starts
 * from surfaceContainerHigh; day starts from the accent tint.
 */
@Composable
private fun featuredPlate(): Brush {
    val obtalio = ObtalioTheme.colors
    val scheme = MaterialTheme.colorScheme
    // Dark mode starts from an opaque container colour. Light mode starts from the accent tint at
    // 60% alpha.
    val top = if (obtalio.dark) {
        scheme.surfaceContainerHigh
    } else {
        obtalio.accentTint.copy(alpha = DAY_PLATE_TINT)
    }
    return Brush.verticalGradient(listOf(top, scheme.surface))
}

/** A full-width hairline divider with vertical spacing around it. */
@Composable
internal fun OrDivider(modifier: Modifier = Modifier) {
    Box(
        modifier.fillMaxWidth()
            .padding(vertical = Spacing.lg)
            .height(Border.hairline)
            .background(ObtalioTheme.colors.hairline),
    )
}

/** The amount with its currency: EGP uses the localized string resource, others append the code. */
@Composable
internal fun amountLabel(amountMinor: Long, currency: String): String {
    val amount = UiFormats.money(amountMinor)
    // The match ignores case, so "egp" is also localized. Other codes give "<amount> USD" style
    // text, with the code exactly as passed.
    return if (currency.equals(EGP, ignoreCase = true)) stringResource(R.string.renew_amount, amount) else "$amount $currency"
}

/** The visible currency label: EGP uses a string resource; other currencies keep the code as given. */
@Composable
internal fun currencyLabel(currency: String): String =
    if (currency.equals(EGP, ignoreCase = true)) stringResource(R.string.renew_egp) else currency

private const val EGP = "EGP"
