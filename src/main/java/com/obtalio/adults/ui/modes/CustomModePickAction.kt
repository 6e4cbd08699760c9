/*
 * Flips one app's package name in the shared picked set: removes it if present, otherwise adds it,
 * and assigns a new set so observers see the change.
 */
package com.obtalio.adults.ui.modes

import androidx.compose.runtime.MutableState

import com.obtalio.adults.ui.model.AppUi

internal class CustomModePickAction(
    private val app: AppUi,
    private val picked: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        picked.value =
            if (app.packageName in picked.value) picked.value - app.packageName
            else picked.value + app.packageName
    }
}
