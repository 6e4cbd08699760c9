/*
 * Supplies shared screen scaffolding: a top bar and titles, section headers, card surfaces, and
 * grouped rows with dividers. A grouped card can be built two ways. GroupedList draws all its rows
 * in one obtalioCard column with an InsetDivider between each two. Alternatively, groupedPosition
 * and Modifier.groupedItem let each row of a lazy list draw its own slice of the card, with its
 * corners and divider chosen from its position in the group. GroupedRow supplies the row body, and
 * private constants set the heights, the card elevation and the chevron's open angle.
 */
package com.obtalio.core.design.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.obtalio.core.design.Border
import com.obtalio.core.design.IconSize
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.R
import com.obtalio.core.design.Shapes
import com.obtalio.core.design.Spacing

/** A pushed screen's top bar: the back button (when [onBack] is set) and the title. */
@Composable
fun ObtalioTopBar(
    title: String,
    onBack: (() -> Unit)?,
) {
    // heightIn keeps the bar at least TOP_BAR_HEIGHT tall while letting large text grow it.
    Row(
        Modifier.fillMaxWidth().heightIn(min = TOP_BAR_HEIGHT).padding(horizontal = Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without onBack the title starts near the bar's edge; the back glyph is mirrored in
        // right-to-left layouts.
        if (onBack != null) {
            CircleIconButton(Glyph.BACK, stringResource(R.string.obtalio_back), onBack)
        }
        // weight(1f) gives the title whatever width the back button leaves, and one line with an
        // ellipsis stops long titles from growing the bar; heading() lets screen readers jump to
        // it.
        Text(
            title,
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onBackground,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f).padding(horizontal = Spacing.sm).semantics { heading() },
        )
    }
}

/** A tab's large title, with optional [trailing] content at its end. */
@Composable
fun ScreenTitle(
    title: String,
    modifier: Modifier = Modifier,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            title,
            style = MaterialTheme.typography.headlineMedium,
            color = MaterialTheme.colorScheme.onBackground,
            modifier = Modifier.weight(1f).semantics { heading() },
        )
        // trailing runs in the Row's scope after the weighted title, so it sits at the end edge
        // and can use Row modifiers such as weight or align.
        trailing?.invoke(this)
    }
}

/** A section's heading, with an optional text [action] at its end. */
@Composable
fun SectionHeader(
    text: String,
    modifier: Modifier = Modifier,
    action: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text,
            style = MaterialTheme.typography.titleSmall,
            color = ObtalioTheme.colors.textSoft,
            modifier = Modifier.weight(1f).semantics { heading() },
        )
        // The action shows only when both its text and its callback are given; either one alone
        // shows nothing.
        if (action != null && onAction != null) {
            TextAction(action, onAction, color = ObtalioTheme.colors.accent)
        }
    }
}

/** The small label above a field or a value. */
@Composable
fun FieldLabel(text: String) {
    Text(text, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** A padded card holding [content] in a column. */
@Composable
fun ObtalioCard(
    modifier: Modifier = Modifier,
    borderColor: Color = ObtalioTheme.colors.line,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Padding is applied after obtalioCard, so it insets the content inside the border rather than
    // widening the card.
    Column(modifier.fillMaxWidth().obtalioCard(borderColor = borderColor).padding(Spacing.cardPadding), content = content)
}

/**
 * The card surface: [color] (or the [fill] brush) inside a [borderColor] edge, with a soft shadow
 * while [elevated]. Content is clipped to the [shape].
 */
@Composable
fun Modifier.obtalioCard(
    shape: Shape = RoundedCornerShape(Shapes.card),
    color: Color = MaterialTheme.colorScheme.surface,
    borderColor: Color = ObtalioTheme.colors.line,
    elevated: Boolean = true,
    fill: Brush? = null,
    borderWidth: Dp = Border.hairline,
): Modifier = this
    .then(if (elevated) Modifier.shadow(CARD_ELEVATION, shape, clip = false) else Modifier)
    .then(if (fill != null) Modifier.background(fill, shape) else Modifier.background(color, shape))
    .border(borderWidth, borderColor, shape)
    .clip(shape)

/** Where a row sits in its group, which decides its corners and its divider. */
enum class GroupedPosition { FIRST, MIDDLE, LAST, ONLY }

/** The position of row [index] in a group of [size] rows. */
fun groupedPosition(index: Int, size: Int): GroupedPosition = when {
    // Size is checked first, so a group of zero or one rows is ONLY even at index 0. For three
    // rows: 0 is FIRST, 1 MIDDLE, 2 LAST.
    size <= 1 -> GroupedPosition.ONLY
    index == 0 -> GroupedPosition.FIRST
    index == size - 1 -> GroupedPosition.LAST
    else -> GroupedPosition.MIDDLE
}

/**
 * One row of a group drawn row by row (as in a lazy list): the surface with the group's outer
 * corners, and a hairline above every row but the first, starting [inset] from the start edge.
 */
@Composable
fun Modifier.groupedItem(position: GroupedPosition, inset: Dp = 0.dp): Modifier {
    val corner = Shapes.card
    // Only the group's outer corners are rounded: FIRST takes the top pair, LAST the bottom pair,
    // ONLY all four, MIDDLE none, so stacked rows read as one card.
    val shape = when (position) {
        GroupedPosition.FIRST -> RoundedCornerShape(topStart = corner, topEnd = corner)
        GroupedPosition.LAST -> RoundedCornerShape(bottomStart = corner, bottomEnd = corner)
        GroupedPosition.ONLY -> RoundedCornerShape(corner)
        GroupedPosition.MIDDLE -> RectangleShape
    }
    val line = ObtalioTheme.colors.line
    // A divider sits on the top edge of every row but the first, which gives exactly one line
    // between each two rows; FIRST and ONLY have no row above them.
    val divided = position == GroupedPosition.MIDDLE || position == GroupedPosition.LAST
    // Order matters: the background is painted in the row's shape, the divider is drawn behind the
    // content, and clip comes last so the content stays inside the rounded corners.
    return this
        .background(MaterialTheme.colorScheme.surface, shape)
        .then(
            if (!divided) Modifier else Modifier.drawBehind {
                val start = inset.toPx()
                // The inset is taken from the start edge: for a 300 px row with a 16 px inset the
                // line runs from 16 to 300 left to right, and from 0 to 284 right to left.
                val (from, to) = if (layoutDirection == LayoutDirection.Rtl) 0f to size.width - start else start to size.width
                drawLine(line, Offset(from, 0f), Offset(to, 0f), Border.hairline.toPx())
            },
        )
        .clip(shape)
}

/** A card of [rows], with a hairline between each two. */
@Composable
fun GroupedList(rows: List<@Composable () -> Unit>) {
    // All rows share one obtalioCard surface, so the rounded corners, border and shadow belong to
    // the whole group rather than to each row.
    Column(Modifier.fillMaxWidth().obtalioCard()) {
        // A divider goes before every row but the first, so three rows get two dividers and an
        // empty list gives an empty card; the inset matches GroupedRow's horizontal padding.
        rows.forEachIndexed { index, row ->
            if (index > 0) InsetDivider(startInset = Spacing.rowPaddingHorizontal)
            row()
        }
    }
}

/**
 * A row of a [GroupedList]: an optional leading [glyph], the [label] with any [content] under it,
 * then a [value], [trailing] content and a chevron. [expanded] turns the chevron down while the
 * row is open.
 */
@Composable
fun GroupedRow(
    label: String,
    modifier: Modifier = Modifier,
    glyph: Glyph? = null,
    value: String? = null,
    showChevron: Boolean = false,
    expanded: Boolean? = null,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // clickable comes before heightIn and padding, so the whole padded row takes the tap and is
    // announced as a button; with no onClick the row is inert.
    Row(
        modifier.fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
            .heightIn(min = ROW_MIN_HEIGHT)
            .padding(horizontal = Spacing.rowPaddingHorizontal, vertical = Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The leading glyph is accent-tinted and followed by a fixed gap before the label.
        if (glyph != null) {
            GlyphIcon(glyph, tint = ObtalioTheme.colors.accent)
            Spacer(Modifier.width(Spacing.md))
        }
        // The weighted label column takes all free width, pushing value, trailing content and
        // chevron to the end edge.
        Column(Modifier.weight(1f)) {
            Text(label, style = ObtalioTheme.textStyles.rowTitle, color = MaterialTheme.colorScheme.onSurface)
            content?.invoke(this)
        }
        if (value != null) {
            Text(value, style = MaterialTheme.typography.bodyMedium, color = ObtalioTheme.colors.textSoft)
            Spacer(Modifier.width(Spacing.xs))
        }
        trailing?.invoke()
        // Any non-null expanded shows the chevron even without showChevron; only expanded == true
        // rotates it by CHEVRON_OPEN degrees, while false and null leave it unrotated.
        if (showChevron || expanded != null) {
            Box(Modifier.rotate(if (expanded == true) CHEVRON_OPEN else 0f)) {
                GlyphIcon(Glyph.CHEVRON, tint = ObtalioTheme.colors.glyphFaint, size = IconSize.small)
            }
        }
    }
}

/** A hairline divider, indented [startInset] from the start edge. */
@Composable
fun InsetDivider(
    startInset: Dp = 0.dp,
    color: Color = ObtalioTheme.colors.line,
) {
    // padding(start) follows layout direction, so the inset is on the right in right-to-left
    // layouts; the padded box's background gives a line one hairline tall.
    Box(Modifier.fillMaxWidth().padding(start = startInset).height(Border.hairline).background(color))
}

/**
 * Degrees the chevron is rotated while its row is expanded.
 */
private const val CHEVRON_OPEN = 90f
/**
 * Minimum height of ObtalioTopBar.
 */
private val TOP_BAR_HEIGHT = 56.dp
/**
 * Minimum height of a GroupedRow, kept even when its text is short.
 */
private val ROW_MIN_HEIGHT = 52.dp
/**
 * Shadow depth for elevated card surfaces; the shadow is not clipped, so it shows outside the
 * shape.
 */
private val CARD_ELEVATION = 1.dp
