package com.obtalio.adults.ui.rules

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.obtalio.adults.ui.components.RULE_ROW_DIVIDER_INSET
import com.obtalio.adults.ui.components.RULE_ROW_GAP
import com.obtalio.adults.ui.components.RULE_ROW_ICON
import com.obtalio.core.design.Shapes
import com.obtalio.core.design.Spacing
import com.obtalio.core.design.components.GroupedPosition
import com.obtalio.core.design.components.groupedItem

/**
 * Taken from the rule row's own sizes so placeholders line up with loaded rows and the swap causes
 * no shift.
 */
private val ROW_ICON = RULE_ROW_ICON
private val ROW_GAP = RULE_ROW_GAP
private val ROW_DIVIDER_INSET = RULE_ROW_DIVIDER_INSET

// Widths and height of the placeholder text bars shown while loading.
private val SKELETON_TITLE = 120.dp
private val SKELETON_LINE = 72.dp
private val SKELETON_BAR = 10.dp

/** Loading placeholder laid out like a rule row: icon badge, gap, and two text bars. */
@Composable
private fun SkeletonRow(position: GroupedPosition) {
    val color = MaterialTheme.colorScheme.surfaceContainerHigh
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .groupedItem(position, ROW_DIVIDER_INSET)
            .padding(horizontal = Spacing.rowPaddingHorizontal, vertical = Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Corner radius is 30% of the icon size, so a 40.dp badge gets 12.dp corners and the
        // rounding scales if the icon size changes. The clip must come before the background, or
        // the fill is drawn square.
        Box(
            modifier = Modifier
                .size(ROW_ICON)
                .clip(RoundedCornerShape(ROW_ICON * 0.3f))
                .background(color),
        )
        Spacer(Modifier.width(ROW_GAP))
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
            SkeletonBar(width = SKELETON_TITLE)
            SkeletonBar(width = SKELETON_LINE)
        }
    }
}

/**
 * Uses the same color as the badge so the whole placeholder row reads as one tone.
 */
@Composable
private fun SkeletonBar(width: Dp) {
    Box(
        modifier = Modifier
            .size(width = width, height = SKELETON_BAR)
            .clip(RoundedCornerShape(Shapes.xs))
            .background(MaterialTheme.colorScheme.surfaceContainerHigh),
    )
}
