package com.obtalio.adults.ui.rules

import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.obtalio.adults.R
import com.obtalio.adults.ui.UiFormats
import com.obtalio.adults.ui.components.RULE_ROW_GAP
import com.obtalio.core.data.db.entity.FactorTermEntity
import com.obtalio.core.design.Spacing
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.components.Glyph
import com.obtalio.core.design.components.GlyphIcon
import com.obtalio.core.design.components.GroupedPosition
import com.obtalio.core.design.components.IconPlate
import com.obtalio.core.design.components.groupedItem

private val ROW_GAP = RULE_ROW_GAP
private val CHEVRON = 18.dp

/**
 * Unknown factor keys fall back to the generic rules_factors label instead of failing.
 */
@StringRes
private fun factorLabel(factor: String): Int =
    when (factor) {
        "lock_date_time" -> R.string.factor_lock_date_time
        "lock_private_space" -> R.string.factor_lock_private_space
        "lock_factory_reset" -> R.string.factor_lock_factory_reset
        "lock_clone_apps" -> R.string.factor_lock_clone_apps
        "lock_managed_profile" -> R.string.factor_lock_managed_profile
        "lock_safe_boot" -> R.string.factor_lock_safe_boot
        "lock_unknown_sources" -> R.string.factor_lock_unknown_sources
        "lock_add_user" -> R.string.factor_lock_add_user
        "lock_adb" -> R.string.factor_lock_adb
        "lock_vpn" -> R.string.factor_lock_vpn
        else -> R.string.rules_factors
    }

/** One tappable factor row: glyph, label, status line, faint chevron. */
@Composable
private fun FactorRow(
    entity: FactorTermEntity,
    label: String,
    zone: String,
    nowMs: Long,
    position: GroupedPosition,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = ObtalioTheme.colors
    // The lock state is read once from the nowMs passed in, so status, tint and glyph always
    // agree. The row only updates when the caller passes a newer nowMs.
    val locked = entity.isLocked(nowMs)
    // Lifetime wins over a dated lock. A lock with no lockedUntilServer falls through to the
    // enabled or off text.
    val status =
        when {
            entity.lifetime -> stringResource(R.string.factor_on_forever)
            locked && entity.lockedUntilServer != null ->
                stringResource(R.string.factor_on_until, UiFormats.dateTime(entity.lockedUntilServer!!, zone))
            entity.enabled -> stringResource(R.string.factor_on_optional)
            else -> stringResource(R.string.factor_off)
        }
    // A lock outranks enabled. The status text shares this tint with the icon plate.
    val tint =
        when {
            locked -> colors.commit
            entity.enabled -> colors.success
            else -> MaterialTheme.colorScheme.onSurfaceVariant
        }
    val glyph = if (locked) Glyph.LOCK else Glyph.SHIELD
    Row(
        modifier =
        modifier
            .fillMaxWidth()
            .groupedItem(position, inset = FACTOR_DIVIDER_INSET)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = Spacing.rowPaddingHorizontal, vertical = Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconPlate(glyph = glyph, tint = tint)
        Spacer(Modifier.width(ROW_GAP))
        // The weight lets the text take the spare width, pushing the chevron to the end.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(
                text = label,
                style = ObtalioTheme.textStyles.rowTitle,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Text(text = status, style = ObtalioTheme.textStyles.caption, color = tint)
        }
        Spacer(Modifier.width(Spacing.xs))
        GlyphIcon(Glyph.CHEVRON, tint = colors.glyphFaint, size = CHEVRON)
    }
}

/**
 * This must match FactorRow's layout up to the label: start padding, then 36.dp, then ROW_GAP. If
 * any of these change in the row, change them here too.
 */
private val FACTOR_DIVIDER_INSET = Spacing.rowPaddingHorizontal + 36.dp + ROW_GAP
