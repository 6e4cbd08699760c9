/*
 * Bundles the modes screen callbacks into one value. Custom modes start from the whole
 * CustomModeUi but are edited by a String.
 */
package com.obtalio.adults.ui.modes

data class ModesActions(
    val onOpenSleep: () -> Unit,
    val onOpenStrict: () -> Unit,
    val onStartStudy: () -> Unit,
    val onStartCustom: (CustomModeUi) -> Unit,
    val onEditCustom: (String) -> Unit,
    val onNewCustom: () -> Unit,
    val onEndSession: () -> Unit,
    val onDismissToast: () -> Unit,
)
