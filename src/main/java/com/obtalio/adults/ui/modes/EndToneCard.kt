/*
 * Renders a card that lets the user attach an optional audio tone to each built-in mode and each
 * distinct custom mode, or remove it. Tapping pick records that row's target in saveable state and
 * opens the document picker for audio. The result callback reads and clears that target, then
 * stores the URI through ModeHistory. Each row reads its stored tone back through ModeHistory, and
 * a shared counter is bumped after every set or clear so those cached reads and the shown file
 * names are recomputed.
 */
package com.obtalio.adults.ui.modes

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow

import com.obtalio.adults.R
import com.obtalio.adults.modes.ModeHistory
import com.obtalio.adults.modes.ModeKind
import com.obtalio.core.design.Spacing
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.components.GhostButton
import com.obtalio.core.design.components.Glyph
import com.obtalio.core.design.components.GlyphBadge
import com.obtalio.core.design.components.InsetDivider
import com.obtalio.core.design.components.ObtalioCard
import com.obtalio.core.design.components.TextAction

/**
 * End-of-mode tone settings: one optional tone per mode, picked with the system document picker.
 */
@Composable
fun EndToneCard(customModeNames: List<String>) {
    val context = LocalContext.current
    // The modes a tone can be attached to: the three built-ins plus each custom mode by name.
    val targets = remember(customModeNames) {
        buildList {
            add(ToneTarget(ModeKind.SLEEP, null))
            add(ToneTarget(ModeKind.STUDY, null))
            add(ToneTarget(ModeKind.STRICT, null))
            // distinct() drops repeated custom names so no two rows share a target; for example
            // ["Run","Run","Read"] gives two custom rows after the three built-ins.
            customModeNames.distinct().forEach { add(ToneTarget(ModeKind.CUSTOM, it)) }
        }
    }
    // Used only as a remember key, so the value itself means nothing beyond changing.
    var refresh by remember { mutableIntStateOf(0) }
    // Saved with the screen, so a pick that returns to a recreated activity still lands.
    var pending by rememberSaveable { mutableStateOf<ToneTarget?>(null) }

    val pickTone = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        val target = pending
        // Clearing before the checks means a cancelled picker (null uri) also forgets the target,
        // so a later result cannot be written to a stale row.
        pending = null
        if (target == null || uri == null) return@rememberLauncherForActivityResult
        // Keep the picked file readable after the app restarts.
        runCatching {
            // Any exception, such as a provider that offers no persistable grant, is swallowed,
            // and the URI is stored either way.
            context.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }
        // The name is null for the built-in modes and the custom mode's name for CUSTOM, matching
        // how targets were built.
        ModeHistory.setTone(context, target.kind, target.name, uri)
        // Changing the counter invalidates each row's cached tone lookup, so the new tone shows
        // without leaving the screen.
        refresh++
    }

    ObtalioCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The badge background follows the theme, using a surface container in dark mode and
            // the accent tint otherwise.
            GlyphBadge(
                glyph = Glyph.BELL,
                containerColor = if (ObtalioTheme.colors.dark) {
                    MaterialTheme.colorScheme.surfaceContainerHigh
                } else {
                    ObtalioTheme.colors.accentTint
                },
            )
            Spacer(Modifier.width(Spacing.sm))
            Text(
                text = stringResource(R.string.mode_end_tone_title),
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
        Spacer(Modifier.height(Spacing.sm))
        // Dividers go only between rows, never above the first.
        targets.forEachIndexed { index, target ->
            if (index > 0) InsetDivider()
            // Re-read on `refresh` so the row's subtitle updates after a pick/remove.
            val current = remember(refresh, target) { ModeHistory.tone(context, target.kind, target.name) }
            // The display name is remembered on the stored URI, so the resolver query runs only
            // when that URI changes. onPick sets pending before launching because the result
            // callback has no other way to know which row it belongs to.
            ToneRow(
                title = title(target),
                toneName = remember(current) { toneName(context, current) },
                onPick = {
                    pending = target
                    pickTone.launch(arrayOf(AUDIO_FILES))
                },
                onRemove = if (current != null) {
                    {
                        // Passing null clears the stored tone; this handler exists only when a
                        // tone is set, so Remove is hidden otherwise.
                        ModeHistory.setTone(context, target.kind, target.name, null)
                        refresh++
                    }
                } else null,
            )
        }
    }
}

@Composable
private fun ToneRow(
    title: String,
    toneName: String?,
    onPick: () -> Unit,
    onRemove: (() -> Unit)?,
) {
    Row(modifier = Modifier.padding(vertical = Spacing.xs), verticalAlignment = Alignment.CenterVertically) {
        // The weighted column takes the width left after the buttons, so long titles and file
        // names are ellipsized rather than pushing the buttons out.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = ObtalioTheme.textStyles.rowTitle, color = MaterialTheme.colorScheme.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                toneName ?: stringResource(R.string.mode_end_tone_none),
                style = ObtalioTheme.textStyles.caption,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (onRemove != null) {
            TextAction(label = stringResource(R.string.mode_end_tone_remove), onClick = onRemove)
        }
        Spacer(Modifier.width(Spacing.xs))
        GhostButton(
            text = stringResource(R.string.mode_end_tone_pick),
            onClick = onPick,
            color = ObtalioTheme.colors.accent,
        )
    }
}

@Composable
private fun title(target: ToneTarget): String = when (target.kind) {
    ModeKind.SLEEP -> stringResource(R.string.mode_sleep)
    ModeKind.STUDY -> stringResource(R.string.mode_study)
    ModeKind.STRICT -> stringResource(R.string.mode_strict)
    // A custom target with a null name gets an empty title.
    ModeKind.CUSTOM -> target.name ?: ""
}

/**
 * MIME filter for OpenDocument; the wildcard subtype accepts any audio type.
 */
private const val AUDIO_FILES = "audio/*"

/** Display name of a picked tone URI, or null if it can't be read. */
private fun toneName(context: Context, uri: Uri?): String? {
    if (uri == null) return null
    // Yields null for a null cursor, an empty result or any thrown exception; use closes the
    // cursor, and index 0 is the only projected column, DISPLAY_NAME.
    return runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
    }.getOrNull()
}
