package com.obtalio.adults.ui.modes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import com.obtalio.adults.R
import com.obtalio.core.design.IconSize
import com.obtalio.core.design.Spacing
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.components.Glyph
import com.obtalio.core.design.components.GlyphBadge
import com.obtalio.core.design.components.GlyphIcon

@Composable

fun SheetTitle(
    title: String,
    glyph: Glyph,
) {
    ObtalioTheme.colors.run {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // In dark theme the plate uses a surface container colour instead of the accent tint.
            val plate = if (dark) MaterialTheme.colorScheme.surfaceContainerHigh else accentTint
            GlyphBadge(glyph, containerColor = plate, size = SHEET_PLATE)
            Spacer(Modifier.width(Spacing.sm))
            // The heading semantics let accessibility services treat the title as a section
            // heading.
            Text(
                title,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.semantics { heading() },
            )
        }
    }
}

@Composable
fun EndsAtLine(text: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GlyphIcon(Glyph.CLOCK, tint = ObtalioTheme.colors.accent, size = IconSize.small)
        Text(
            text,
            color = ObtalioTheme.colors.accent,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** Elapsed fraction of a ritual, 0f at start → 1f at the declared end. */
fun progressOf(endsAtMs: Long, nowMs: Long, totalMs: Long): Float {
    // A zero or negative total would divide by zero below, so it reads as no progress.
    if (totalMs <= 0L) return 0f
    // Clamping keeps the result in 0f..1f: a deadline already passed counts as 1f and an end
    // further away than totalMs counts as 0f. For example, totalMs 60000, endsAtMs 100000 and
    // nowMs 70000 leave 30000, giving 0.5f.
    val left = (endsAtMs - nowMs).coerceIn(0L, totalMs)
    return 1f - left.toFloat() / totalMs
}

/**
 * Must run inside composition because stringResource reads the current resources. neverPaired and
 * fullComposition resolve to the same text.
 */
@Composable
fun refusalsOf(): RefusalMessages =
    RefusalMessages(
        neverPaired = stringResource(R.string.session_mandatory),
        noGuardian = stringResource(R.string.session_protection_off),
        exemptListed = stringResource(R.string.study_floor_item),
        zeroLength = stringResource(R.string.sleep_invalid_window),
        fullComposition = stringResource(R.string.session_mandatory),
    )
