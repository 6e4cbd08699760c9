package com.obtalio.adults.ui.rules

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.obtalio.adults.R
import com.obtalio.adults.ui.model.AppUi
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.components.TextAction

// Helpers behind the rule sheet's buttons and actions, and the small state readers and
// writers used by the screen and its content.

private fun onConfirmUninstallClick(onOpenSheet: (OpenSheet) -> Unit, ui: AppUi) {
    onOpenSheet(OpenSheet.ConfirmUninstall(ui))
}

/**
 * Valid only while an Action sheet is open, or the cast throws. The limit sheet opens with null as
 * its second value.
 */
private fun onLimitClick(onOpenSheet: (OpenSheet) -> Unit, openSheet: OpenSheet) =
    onOpenSheet(OpenSheet.Limit((openSheet as OpenSheet.Action).app, null))

private fun onBlockClick(onOpenSheet: (OpenSheet) -> Unit, openSheet: OpenSheet) =
    onOpenSheet(OpenSheet.BlockApp((openSheet as OpenSheet.Action).app))

@Composable
internal fun uninstallConfirmText(openSheet: OpenSheet) =
    Text(stringResource(R.string.app_uninstall_confirm, (openSheet as OpenSheet.ConfirmUninstall).app.label))

/**
 * The uninstall request is sent before the sheet closes. The cast requires a ConfirmUninstall
 * sheet.
 */
@Composable
internal fun uninstallAction(model: RulesViewModel, openSheet: OpenSheet, close: () -> Unit) =
    TextAction(
        label = stringResource(R.string.app_uninstall), onClick = {
            model.uninstall((openSheet as OpenSheet.ConfirmUninstall).app)
            close()
        },
        color = ObtalioTheme.colors.danger,
    )

@Composable
internal fun cancelAction(close: () -> Unit) =
    TextAction(label = stringResource(R.string.common_cancel), onClick = close)

/**
 * Each AndClose helper casts openSheet to the sheet it serves, so calling it while another sheet
 * is open throws ClassCastException. The model call always runs before close().
 */
private fun createBlockAppAndClose(
    model: RulesViewModel,
    openSheet: OpenSheet,
    close: () -> Unit,
    term: BlockTerm,
    hours: BlockHours?,
) {
    model.createBlockApp((openSheet as OpenSheet.BlockApp).app.packageName, term, hours)
    close()
}

private fun editBlockAppAndClose(
    model: RulesViewModel,
    openSheet: OpenSheet,
    close: () -> Unit,
    term: BlockTerm,
    hours: BlockHours?,
) {
    model.editBlockApp((openSheet as OpenSheet.EditBlock).rule, term, hours)
    close()
}

/**
 * label is never read. The model call takes only the rule and the term.
 */
private fun editBlockAndClose(
    model: RulesViewModel,
    openSheet: OpenSheet,
    close: () -> Unit,
    @Suppress("UNUSED_PARAMETER") label: String,
    term: BlockTerm,
) {
    model.editBlock((openSheet as OpenSheet.EditBlock).rule, term)
    close()
}

private fun setNetworkAndClose(
    model: InternetFilterViewModel,
    openSheet: OpenSheet,
    close: () -> Unit,
    blocked: Boolean,
    term: BlockTerm,
) {
    model.set((openSheet as OpenSheet.Network).choice, blocked, term)
    close()
}

/**
 * The factor comes from the open sheet's own term, while the term parameter carries the new choice
 * from the sheet.
 */
private fun setFactorAndClose(
    model: RulesViewModel,
    openSheet: OpenSheet,
    close: () -> Unit,
    blocked: Boolean,
    term: BlockTerm,
) {
    model.setFactor((openSheet as OpenSheet.Factor).term.factor, blocked, term)
    close()
}

private fun createBlockAppsAndClose(
    model: RulesViewModel,
    openSheet: OpenSheet,
    close: () -> Unit,
    term: BlockTerm,
    hours: BlockHours?,
) {
    model.createBlockApps((openSheet as OpenSheet.BlockMany).packages, term, hours)
    close()
}

/**
 * Reading value during composition makes the caller recompose when this state changes.
 */
private fun State<RulesUiState>.uiState(): RulesUiState = value

private fun State<String?>.saveMessage(): String? = value

private fun State<InternetFilterState>.filterState(): InternetFilterState = value

private fun State<String?>.modeTitle(): String? = value

private fun State<Boolean>.factorsUpdating(): Boolean = value

/**
 * Assigning a new value recomposes every composable that reads this state.
 */
private fun MutableState<OpenSheet?>.writeSheet(value: OpenSheet?) {
    this.value = value
}

private fun MutableState<RulesTab>.writeRulesTab(value: RulesTab) {
    this.value = value
}

private fun MutableState<RulesFilter>.writeRulesFilter(value: RulesFilter) {
    this.value = value
}

private fun MutableState<String?>.writeAppQuery(value: String?) {
    this.value = value
}

private fun MutableState<String?>.writeLimitAppQuery(value: String?) {
    this.value = value
}

private fun MutableState<String?>.writeRulesQuery(value: String?) {
    this.value = value
}
