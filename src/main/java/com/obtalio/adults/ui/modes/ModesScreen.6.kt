package com.obtalio.adults.ui.modes

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.obtalio.adults.R
import com.obtalio.core.design.Border
import com.obtalio.core.design.IconSize
import com.obtalio.core.design.Shapes
import com.obtalio.core.design.Spacing
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.components.Glyph
import com.obtalio.core.design.components.GlyphIcon

private val ADD_CARD_HEIGHT = 68.dp

/** A dashed-outline card with a plus glyph for adding a new custom mode. */
@Composable
private fun AddModeCard(onClick: () -> Unit) {
  val lineStrong = ObtalioTheme.colors.lineStrong
  // Captured here because the draw lambda runs outside composition. Reading it once also lets the
  // outline track theme changes on recomposition.
  Box(
    contentAlignment = Alignment.Center,
    modifier = Modifier
      .fillMaxWidth()
      .height(ADD_CARD_HEIGHT)
      .clip(RoundedCornerShape(Shapes.card))
      .clickable(role = Role.Button, onClick = onClick)
      .drawBehind {
        // Inset by half the stroke so the dashed outline stays inside the bounds.
        val stroke = Border.hairline.toPx()
        // With a 2 px stroke the rect starts at (1, 1) and is 2 px smaller each way. Dash and gap
        // are 10 raw pixels each, not dp.
        drawRoundRect(
          color = lineStrong,
          topLeft = Offset(stroke / 2f, stroke / 2f),
          size = Size(size.width - stroke, size.height - stroke),
          cornerRadius = CornerRadius(Shapes.card.toPx()),
          style = Stroke(
            width = stroke,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f), 0f),
          ),
        )
      },
  ) {
    Row(
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
    ) {
      GlyphIcon(glyph = Glyph.PLUS, tint = ObtalioTheme.colors.accent, size = IconSize.inline)
      Text(
        text = stringResource(R.string.mode_custom_new),
        style = MaterialTheme.typography.labelLarge,
        color = ObtalioTheme.colors.accent,
      )
    }
  }
}
