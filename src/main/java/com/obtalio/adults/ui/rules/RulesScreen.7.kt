package com.obtalio.adults.ui.rules

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import com.obtalio.adults.R
import com.obtalio.adults.ui.model.AppUi
import com.obtalio.core.design.components.ObtalioDialog

// Shows the sheet for the current OpenSheet and wires its callbacks to the view models.
@Composable
private fun RuleSheetHost(
    sheet: OpenSheet, state: RulesUiState, model: RulesViewModel,
    internetModel: InternetFilterViewModel, onClose: () -> Unit, onSheet: (OpenSheet) -> Unit,
) {
    // The uninstall action is offered only when the model allows it for the app;
    // the check runs each time the gate is asked for an app.
    val gated: (AppUi) -> (() -> Unit)? = remember(model, onSheet) {
        { appUi ->
            if (model.canUninstall(appUi.packageName)) {
                { onSheet(OpenSheet.ConfirmUninstall(appUi)) }
            } else null
        }
    }
    // Callbacks are remembered with the sheet as a key, so a different sheet value gets fresh
    // lambdas, while recompositions of the same sheet reuse them.
    when (sheet) {
        // A site rule has no package to uninstall, so the row is withheld there.
        is OpenSheet.Action ->
            AppActionSheet(
                sheet.app,
                sheet.rule,
                onClose,
                remember(onSheet, sheet) { { onSheet(OpenSheet.Limit(sheet.app, null)) } },
                remember(onSheet, sheet) { { onSheet(OpenSheet.BlockApp(sheet.app)) } },
                remember(onSheet, sheet) {
                    {
                        // Copying the rule into a local value lets the null check below smart-cast
                        // it.
                        val rule = sheet.rule
                        // With no rule to edit, edit behaves like the block action and starts a
                        // new block.
                        if (rule == null) {
                            onSheet(OpenSheet.BlockApp(sheet.app))
                        } else {
                            // A limit rule reopens the limit sheet with the rule as the existing
                            // value; any other rule is edited on the block sheet.
                            onSheet(if (rule.isLimit()) OpenSheet.Limit(sheet.app, rule) else OpenSheet.EditBlock(sheet.app, rule))
                        }
                    }
                },
                remember(model, onClose, sheet) { { sheet.rule?.let(model::deleteRule); onClose() } },
                if (sheet.rule?.isSite() == true) null else gated(sheet.app),
            )
        // No delete on a locked rule.
        is OpenSheet.Locked ->
            LockedRuleSheet(
                sheet.rule,
                state.zone,
                onClose,
                // Hidden entirely for a site rule (no package to uninstall).
                if (sheet.rule.isSite()) null else gated(
                    state.apps.firstOrNull { it.packageName == sheet.rule.target }
                        ?: AppUi(sheet.rule.target, sheet.rule.label, sheet.rule.iconPng),
                ),
            )
        is OpenSheet.Refused ->
            PlatformRefusedSheet(
                sheet.app,
                onClose,
                gated(sheet.app),
            )
        is OpenSheet.ConfirmUninstall ->
            ObtalioDialog(
                onDismiss = onClose,
                confirmButton = {
                    TextButton(onClick = {
                        model.performUninstall(sheet.app.packageName)
                        onClose()
                    }) { Text(stringResource(R.string.rules_confirm_uninstall)) }
                },
                dismissButton = {
                    TextButton(onClick = onClose) { Text(stringResource(R.string.rules_confirm_cancel)) }
                },
                title = { Text(stringResource(R.string.rules_confirm_title, sheet.app.label)) },
            )
        is OpenSheet.Limit ->
            LimitSheet(
                sheet.app, sheet.existing, state.zone, state.nowMs, onClose,
                onMint = remember(model, onClose, sheet) { { total, w, d -> if (sheet.existing != null) model.patchLimit(sheet.existing, total, w, d) else model.createLimit(sheet.app.packageName, total, w, d); onClose() } },
            )
        is OpenSheet.BlockApp ->
            BlockSheet(
                app = sheet.app,
                zone = state.zone,
                nowMs = state.nowMs,
                onClose = onClose,
                normalise = remember(model) { { s -> model.normaliseDomain(s) } },
                onMint = remember(model, sheet, onClose) { { term, hours -> model.createBlock(sheet.app?.packageName, term, hours); onClose() } },
                onBlockSite = remember(onClose) { { _, _ -> onClose() } },
            )
        is OpenSheet.EditBlock ->
            BlockSheet(
                app = sheet.app,
                zone = state.zone,
                nowMs = state.nowMs,
                onClose = onClose,
                normalise = remember(model) { { s -> model.normaliseDomain(s) } },
                onMint = remember(model, sheet, onClose) { { term, hours -> model.replaceBlock(sheet.rule, term, hours); onClose() } },
                onBlockSite = remember(model, sheet, onClose) { { domain, term -> model.changeBlockSite(sheet.rule, domain, term); onClose() } },
                rule = sheet.rule,
            )
        is OpenSheet.Network ->
            FactorSheet(
                term        = sheet.choice.asTerm(),
                title       = sheet.choice.localName(),
                badge       = stringResource(R.string.rules_network),
                zone        = state.zone,
                nowMs       = state.nowMs,
                onClose     = onClose,
                onCommit    = remember(internetModel, sheet, onClose) {
                    { conj, hours -> internetModel.commitHere(conj, hours, onClose) }
                },
                deepLink    = false,
            )
        // A single factor term's sheet.
        is OpenSheet.Factor ->
            FactorSheet(
                term        = sheet.term,
                title       = factorLabel(sheet.term.factor),
                zone        = state.zone,
                nowMs       = state.nowMs,
                onClose     = onClose,
                onCommit    = remember(model, sheet, onClose) {
                    { conj, hours -> model.setFactorTerm(sheet.term, conj, hours); onClose() }
                },
            )
        // Package picker: one package opens its own sheet (locked, existing rule
        // or a new block); several packages open one grouped block sheet.
        OpenSheet.AddPackage ->
            PackageEntrySheet(
                selfPackage = model.selfPackage,
                onClose = onClose,
                onApps = remember(state, onSheet) { { packages ->
                    if (packages.size > 1) {
                        // Two or more packages are blocked together on one sheet rather than one
                        // sheet each.
                        onSheet(OpenSheet.BlockMany(packages))
                    } else {
                        // single() throws on an empty list, so the picker must report at least one
                        // package; exactly one reaches this branch.
                        val pkg = packages.single()
                        // A package missing from state.apps still gets a row, labelled with its
                        // package name and with no icon.
                        val appUi = state.apps.firstOrNull { it.packageName == pkg }
                            ?: AppUi(pkg, pkg, null)
                        // Only the first non-site rule for this package counts, so with several
                        // matching rules the order of state.rules decides which one opens.
                        val unlocked = state.rules.firstOrNull { !it.isSite() && it.target == pkg }
                        onSheet(when {
                            // The locked test must come before the plain match. Otherwise a locked
                            // rule would open the action sheet, which offers delete.
                            unlocked != null && unlocked.isLocked(state.nowMs) ->
                                OpenSheet.Locked(unlocked)
                            unlocked != null -> OpenSheet.Action(appUi, unlocked)
                            else -> OpenSheet.BlockApp(appUi)
                        })
                    }
                } },
            )
        // Site entry: no app is involved (app = null).
        OpenSheet.AddSite ->
            BlockSheet(
                app = null,
                zone = state.zone,
                nowMs = state.nowMs,
                onClose = onClose,
                normalise = remember(model) { { s -> model.normaliseDomain(s) } },
                // No app here, so the per-app callback only closes the sheet.
                onMint = remember(onClose) { { _, _ -> onClose() } },
                onBlockSite = remember(model, onClose) { { domain, term ->
                    model.createBlockSite(domain, term); onClose()
                } },
                onBlockSites = remember(model, onClose) { { domains, term ->
                    model.createBlockSites(domains, term); onClose()
                } },
            )
        // Several packages share one block sheet, headed by the app count.
        is OpenSheet.BlockMany -> {
            // The count picks the plural form and is also passed as the format argument; for
            // example, 3 packages select the quantity for 3 and insert "3".
            val header = pluralStringResource(
                R.plurals.apps_count, sheet.packages.size, sheet.packages.size.toString(),
            )
            // This AppUi carries only the header as its label. onMint creates the blocks from
            // sheet.packages, not from its empty package name.
            BlockSheet(
                app = AppUi("", header, null),
                zone = state.zone,
                nowMs = state.nowMs,
                onClose = onClose,
                normalise = remember(model) { { s -> model.normaliseDomain(s) } },
                onMint = remember(model, sheet, onClose) { { term, hours ->
                    model.createBlockApps(sheet.packages, term, hours); onClose()
                } },
                onBlockSite = remember(onClose) { { _, _ -> onClose() } },
            )
        }
        // With no sheet open, nothing is shown.
        OpenSheet.None -> Unit
    }
}
