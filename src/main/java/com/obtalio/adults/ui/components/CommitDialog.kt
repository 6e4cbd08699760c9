package com.obtalio.adults.ui.components

import android.os.Build
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.obtalio.adults.R
import com.obtalio.adults.ui.model.AppUi
import com.obtalio.core.design.Border
import com.obtalio.core.design.IconSize
import com.obtalio.core.design.Shapes
import com.obtalio.core.design.Spacing
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.components.AppIcon
import com.obtalio.core.design.components.Glyph
import com.obtalio.core.design.components.GlyphIcon
import com.obtalio.core.design.components.HoldToCommitButton
import com.obtalio.core.design.components.InsetDivider
import com.obtalio.core.design.components.KhatamMark
import com.obtalio.core.design.components.TextAction
import com.obtalio.core.design.components.goldGlow
import com.obtalio.core.design.components.obtalioCard

//  A BRAKE BEFORE A HARD COMMIT

// A modal that neither a tap outside nor the system back closes, with a seal, the facts of the
// lock and a hold-to-commit button. There is no close button: the only way out without
// committing is the back action on the card.

/**
 * Shows [request] in an undismissable dialog over a dimmed, blurred veil. [onCommit] runs when
 * the hold button completes, [onDismiss] when the back action on the card is tapped.
 */
@Composable
fun CommitDialog(
    request: CommitRequest,
    onCommit: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Both dismiss flags are off and the dismiss request is ignored, so the dialog stays up until
    // the caller removes it from onCommit or onDismiss. With the platform default width off, the
    // card's width comes from the horizontal padding below.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The veil must stay inside the Dialog content. Only there is LocalView the dialog's own
        // view, whose parent supplies the window. Outside it, the cast in CeremonyVeil fails and
        // neither dim nor blur is applied.
        CeremonyVeil()
        // With the platform width off, the content spans the whole window. safeDrawingPadding
        // keeps the card clear of system bars, cutouts and the keyboard.
        Box(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(horizontal = Spacing.lg),
            contentAlignment = Alignment.Center,
        ) {
            CommitCard(request, onCommit, onDismiss)
        }
    }
}

/**
 * This card carries no veil and no dismiss rules of its own. Those come only from CommitDialog.
 */
@Composable
fun CommitCard(
    request: CommitRequest,
    onCommit: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The fallback is resolved once and serves both the target name and every study-app label.
    val fallback = stringResource(R.string.app_unknown)
    Column(
        modifier
            .fillMaxWidth()
            .obtalioCard(
                shape = RoundedCornerShape(Shapes.card),
                borderColor = ObtalioTheme.colors.lineStrong,
                elevated = false,
            )
            // A card taller than the window must scroll, or the buttons at the bottom become
            // unreachable.
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Spacing.lg, vertical = Spacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CeremonySeal()
        // The headline changes for a lifetime lock; `heading()` marks it as a heading for
        // screen readers.
        Spacer(Modifier.height(Spacing.md))
        Text(
            if (request.lifetime) {
                stringResource(R.string.commit_dialog_title_forever)
            } else {
                stringResource(R.string.commit_dialog_title)
            },
            style = MaterialTheme.typography.headlineLarge,
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center,
            modifier = Modifier.semantics { heading() },
        )
        // The target, when the action has one, shown by icon and name.
        request.target?.let { target ->
            Spacer(Modifier.height(Spacing.sm))
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppIcon(target.packageName, target.iconPng, size = TARGET_ICON)
                Text(
                    target.shownName(fallback),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The study apps the request touches, as a stack of icons.
        if (request.studyApps != null) {
            Spacer(Modifier.height(Spacing.sm))
            // A null studyApps hides the stack entirely. Names fall back to the same string used
            // for the target.
            TileStack(
                apps = request.studyApps.map {
                    AppUi(
                        packageName = it.packageName,
                        label = it.shownName(fallback),
                        iconPng = it.iconPng,
                    )
                },
                size = TARGET_ICON,
                max = STUDY_STACK_MAX,
            )
        }
        Spacer(Modifier.height(Spacing.lg))
        FactPlate(request)
        Spacer(Modifier.height(Spacing.sm))
        WarningLine(request.warning)
        Spacer(Modifier.height(Spacing.xl))
        // The hold label follows the lifetime flag, like the title, and the button also receives
        // the consequence text.
        HoldToCommitButton(
            if (request.lifetime) {
                stringResource(R.string.commit_hold_forever)
            } else {
                stringResource(R.string.commit_hold)
            },
            onCommit = onCommit,
            consequence = request.consequence,
        )
        // The back action is the only way to leave without committing, so it sits directly under
        // the hold button.
        Spacer(Modifier.height(Spacing.xxs))
        TextAction(stringResource(R.string.common_back), onDismiss)
    }
}

/**
 * The visible weight of the ceremony: a khatam mark behind a lock, both in the commit colour,
 * over a soft glow.
 */
@Composable
private fun CeremonySeal() {
    val gold = ObtalioTheme.colors.commit
    Box(
        Modifier
            .size(SEAL)
            .goldGlow(SEAL_GLOW, SEAL_GLOW_ALPHA),
        contentAlignment = Alignment.Center,
    ) {
        // The mark is made translucent through a graphics layer at SEAL_ALPHA, so the lock glyph
        // drawn after it stays at full strength on top.
        KhatamMark(
            SEAL,
            Modifier.graphicsLayer { alpha = SEAL_ALPHA },
            false,
            gold,
        )
        GlyphIcon(Glyph.LOCK, tint = gold, size = SEAL_LOCK)
    }
}

/**
 * The facts of the lock, in order: the consequence under a padlock always, the date-time lock
 * under a clock when there is one, then the two strict-mode consequences with their end.
 */
@Composable
private fun FactPlate(request: CommitRequest) {
    // stringResource can be called inside buildList because its lambda is inlined into this
    // composable. The plate holds one to four lines: the consequence, an optional clock line, and
    // two strict lines.
    val facts = buildList {
        add(Fact(Glyph.LOCK, request.consequence))
        // An empty dateTimeLock string means there is no date-time lock, and the clock line is
        // left out.
        if (request.dateTimeLock.isNotEmpty()) {
            add(Fact(Glyph.CLOCK, request.dateTimeLock))
        }
        // Both strict lines carry the same end value as their trailing text.
        request.strictEndsAt?.let { ends ->
            add(Fact(Glyph.PHONE_OFF, stringResource(R.string.strict_calls_rejected), ends))
            add(Fact(Glyph.BELL_OFF, stringResource(R.string.strict_total_silence), ends))
        }
    }
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Shapes.inner))
            .background(MaterialTheme.colorScheme.surfaceContainerHigh),
    ) {
        // A divider goes only between lines, never above the first, so a single fact shows none.
        facts.forEachIndexed { index, fact ->
            if (index > 0) {
                InsetDivider(startInset = FACT_DIVIDER_INSET, color = ObtalioTheme.colors.plateDivider)
            }
            FactLine(fact)
        }
    }
}

@Composable
private fun FactLine(fact: Fact) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.md, vertical = Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GlyphIcon(fact.glyph, tint = ObtalioTheme.colors.commit, size = FACT_GLYPH)
        Spacer(Modifier.width(Spacing.sm))
        Text(
            fact.text,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = ObtalioTheme.colors.textSoft,
        )
        if (fact.trailing != null) {
            Spacer(Modifier.width(Spacing.xs))
            Text(
                fact.trailing,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** The standing risk, in the warning colour inside a faint warning-coloured frame. */
@Composable
private fun WarningLine(text: String) {
    val warning = ObtalioTheme.colors.warning
    val shape = RoundedCornerShape(Shapes.inner)
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .border(Border.hairline, warning.copy(alpha = WARNING_RIM_ALPHA), shape)
            .padding(horizontal = Spacing.md, vertical = Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GlyphIcon(Glyph.ALERT, tint = warning, size = IconSize.inline)
        Spacer(Modifier.width(Spacing.sm))
        Text(
            text,
            style = MaterialTheme.typography.labelMedium,
            color = warning,
        )
    }
}

// The veil: the dialog window itself is dimmed, more at night than by day, and on Android 12+
// it also blurs what it covers.

private const val DAY_DIM = 0.40f
/**
 * setDimAmount takes 0 to 1. At night 0.78 darkens most of what lies behind; by day 0.40 leaves
 * more of it visible.
 */
private const val NIGHT_DIM = 0.78f

private val VEIL_BLUR = 12.dp

// Mark and glyph sizes of the seal.
private val SEAL = 76.dp
private val SEAL_LOCK = 22.dp
private val SEAL_GLOW = 60.dp
private const val SEAL_GLOW_ALPHA = 0.16f

// How many study-app icons the stack shows.
private const val STUDY_STACK_MAX = 5

// Opacities of the seal and of the warning frame.
private const val SEAL_ALPHA = 0.85f
private const val WARNING_RIM_ALPHA = 0.30f

// Size of the target and study-app icons.
private val TARGET_ICON = 32.dp

// Size of the glyphs in the fact lines.
private val FACT_GLYPH = 18.dp

// Start inset of the hairlines between fact lines.
private val FACT_DIVIDER_INSET = 48.dp

@Composable
private fun CeremonyVeil() {
    val view = LocalView.current
    val dark = ObtalioTheme.colors.dark
    // blurBehindRadius takes pixels, so the dp value is converted. For example, 12.dp at density
    // 2.75 gives 33 px.
    val blurPx = with(LocalDensity.current) { VEIL_BLUR.roundToPx() }
    // SideEffect runs after every successful composition, so a switch between dark and light theme
    // updates the dim amount on the window that is already showing.
    SideEffect {
        // Only a dialog's own window is touched; without one nothing happens. Blur behind needs
        // SDK 31; older devices keep the dim alone.
        val window = (view.parent as? DialogWindowProvider)?.window ?: return@SideEffect
        window.setDimAmount(if (dark) NIGHT_DIM else DAY_DIM)
        // VERSION_CODES.S is API 31, the first level that honours the blur-behind flag and radius.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
            // Changing the radius on the attributes object alone does not reach the window.
            // Assigning the attributes back makes the window apply the new blur radius.
            window.attributes = window.attributes.also {
                it.blurBehindRadius = blurPx
            }
        }
    }
}
