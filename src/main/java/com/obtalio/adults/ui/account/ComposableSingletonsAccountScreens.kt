/*
 * Holds the account screen's language and appearance row lambdas as vals of one object, so each
 * lambda is built once and reused on every recomposition. The language row shows a GroupedRow
 * whose column content is a small spacer followed by the language switch.
 */
package com.obtalio.adults.ui.account

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.obtalio.adults.R
import com.obtalio.adults.ui.locale.LanguageSwitch
import com.obtalio.core.design.Spacing
import com.obtalio.core.design.components.Glyph
import com.obtalio.core.design.components.GroupedRow

/**
 * Shared composable lambdas used by [AccountScreens]: the language row with its switch,
 * and the appearance row.
 */
object ComposableSingletonsAccountScreens {
    /**
     * Runs in the row's ColumnScope, so the Spacer adds Spacing.sm of vertical gap above the
     * switch.
     */
    internal val languageRowContent: @Composable ColumnScope.() -> Unit = { Spacer(Modifier.height(Spacing.sm)); LanguageSwitch(drawDivider = true) }
    /**
     * Passes the shared languageRowContent val, so the row reuses that one lambda instead of
     * building a new one.
     */
    internal val languageRow: @Composable () -> Unit = { GroupedRow(label = stringResource(R.string.settings_language), glyph = Glyph.LANGUAGE, content = ComposableSingletonsAccountScreens.languageRowContent) }
    internal val appearanceRow: @Composable () -> Unit = { AppearanceRow() }
}
