/*
 * Draws a rule-list row and picks its state lines from the rule. RuleListRow chooses between a
 * refusal note, nothing, LimitLines for a limit, or blockText for a block, and adds a
 * not-installed note under any of them. The lock state is worked out once from nowMs and passed
 * down, so the trailing lock glyph and the lock line in LimitLines agree. Every state line goes
 * through Caption as a single ellipsised line. The exported sizes let a list inset its dividers to
 * the row's text.
 */
package com.obtalio.adults.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.obtalio.adults.R
import com.obtalio.adults.ui.UiFormats
import com.obtalio.adults.ui.model.RuleUi
import com.obtalio.core.design.IconSize
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.Spacing
import com.obtalio.core.design.components.APP_ICON_SIZE
import com.obtalio.core.design.components.Glyph
import com.obtalio.core.design.components.GlyphIcon
import com.obtalio.core.design.components.GroupedPosition
import com.obtalio.core.design.components.UsageBar
import com.obtalio.core.design.components.groupedItem

/** Side of a rule row's leading icon: an app icon at its usual size, or a plate sized to it. */
val RULE_ROW_ICON: Dp = APP_ICON_SIZE

/** The gap between a rule row's leading icon and its text. */
val RULE_ROW_GAP: Dp = Spacing.md

/** Start inset of the hairline between rule rows, so it starts under the row's text. */
val RULE_ROW_DIVIDER_INSET: Dp = Spacing.rowPaddingHorizontal + RULE_ROW_ICON + RULE_ROW_GAP

/** A day in milliseconds: below it a lock shows its end time, from it on the days left. */
private const val DAY_MS = 86_400_000L

/** Size of the row chevron. */
private val CHEVRON = 18.dp

/**
 * One tappable row of a rule list (Rules screen, Home snapshot): [leading] icon, [title], the
 * rule's state under it and a faint chevron. A limit adds its usage bar; a locked rule shows a
 * lock in the commit colour. [rule] is null for an app without a rule; [skipped] marks an app
 * the platform refused, which reads as such whatever its rule.
 */
@Composable
fun RuleListRow(
    leading: @Composable () -> Unit,
    title: String,
    rule: RuleUi?,
    zone: String,
    nowMs: Long,
    position: GroupedPosition,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    skipped: Boolean = false,
) {
    val colors = ObtalioTheme.colors
    // Read once from the nowMs passed in, so the lock glyph and the lock line agree.
    val locked = rule?.isLocked(nowMs) == true
    // padding comes after clickable, so the padded area is part of the tap target.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .groupedItem(position, RULE_ROW_DIVIDER_INSET)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = Spacing.rowPaddingHorizontal, vertical = Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading()
        Spacer(Modifier.width(RULE_ROW_GAP))
        // The weight lets the text take the spare width, pushing the glyphs to the end.
        Column(Modifier.weight(1f)) {
            Text(
                text = title,
                style = ObtalioTheme.textStyles.rowTitle,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Order matters: skipped wins over any rule, and an app without a rule shows its title
            // alone.
            when {
                skipped -> Caption(stringResource(R.string.rule_platform_refused), colors.warning)
                rule == null -> Unit
                // Limits get their own lines. Every other rule reads as a block, in the commit
                // colour when it is for life.
                rule.isLimit -> LimitLines(rule, zone, nowMs, locked)
                else -> Caption(blockText(rule, zone), if (rule.lifetime) colors.commit else colors.textSoft)
            }
            // A rule whose app left the phone still holds; the row says the app is gone.
            if (rule != null && !rule.installed) {
                // Added under the state line, not in place of it.
                Caption(stringResource(R.string.rule_not_installed), colors.textTertiary)
            }
        }
        // The lock glyph sits before the chevron, with its own small gap.
        if (locked) {
            Spacer(Modifier.width(Spacing.xs))
            GlyphIcon(Glyph.LOCK, tint = colors.commit, size = IconSize.small)
        }
        Spacer(Modifier.width(Spacing.xs))
        GlyphIcon(Glyph.CHEVRON, tint = colors.glyphFaint, size = CHEVRON)
    }
}

/** A limit: minutes left today (or time's up), the lock while it holds, and the usage bar. */
@Composable
private fun LimitLines(rule: RuleUi, zone: String, nowMs: Long, locked: Boolean) {
    val colors = ObtalioTheme.colors
    val remaining = rule.remainingMinutes()
    when {
        // No daily ceiling to count against.
        remaining == null -> Caption(stringResource(R.string.rule_limited), colors.textSoft)
        // Zero reads as time's up in the danger colour, and the usage bar below turns danger too.
        remaining == 0 -> Caption(stringResource(R.string.rule_time_up), colors.danger)
        else -> Caption(
            stringResource(
                R.string.rule_remaining,
                stringResource(R.string.unit_minutes_short, UiFormats.number(remaining)),
            ),
            colors.textSoft,
        )
    }
    if (locked) {
        val deadline = rule.lockDeadlineMs
        // A lifetime limit, or a mandatory one without an end, is locked for good.
        val text = when {
            rule.lifetime || deadline == null -> stringResource(R.string.commit_locked_forever)
            // From a whole day on, the days left are shown, rounded up: exactly 24 h gives 1, and
            // 24 h plus 1 ms gives 2. Under 24 h, the end's clock time in zone is shown.
            deadline - nowMs >= DAY_MS -> {
                // Part of a day counts as a whole one: 1.5 days left reads "2 days".
                val days = ((deadline - nowMs + DAY_MS - 1) / DAY_MS).toInt()
                // days is both the plural quantity and the number filled into the text.
                pluralStringResource(R.plurals.rule_no_edit_days, days, days.toString())
            }
            else -> stringResource(R.string.rule_no_edit_until, UiFormats.clock(deadline, zone))
        }
        Caption(text, colors.commit)
    }
    // The bar shows only when a used fraction exists.
    rule.usedFraction()?.let { fraction ->
        Spacer(Modifier.height(Spacing.xs))
        UsageBar(fraction, if (remaining == 0) colors.danger else colors.accent)
    }
}

/** A block: for good, until its end, or open-ended. */
@Composable
private fun blockText(rule: RuleUi, zone: String): String {
    val until = rule.blockUntilMs
    return when {
        // lifetime is checked first, so a lifetime block reads as for good even when it carries an
        // end time.
        rule.lifetime -> stringResource(R.string.rule_blocked_forever)
        // A set end shows as a date and time in zone. No end reads as plainly blocked.
        until != null -> stringResource(R.string.rule_blocked_until, UiFormats.dateTime(until, zone))
        else -> stringResource(R.string.rules_blocked)
    }
}

@Composable
private fun Caption(text: String, color: Color) {
    Text(text = text, style = ObtalioTheme.textStyles.caption, color = color, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
