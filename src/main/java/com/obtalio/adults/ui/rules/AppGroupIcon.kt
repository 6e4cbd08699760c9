package com.obtalio.adults.ui.rules

import androidx.compose.runtime.Composable
import com.obtalio.adults.ui.model.AppUi
import com.obtalio.core.design.components.AppIcon

/** Leading icon for an app row: the app's own icon at row size. */
private class AppGroupIcon(private val app: AppUi) : (@Composable () -> Unit) {
    /**
     * Draws the icon from the package name and stored PNG at the shared row size.
     */
    @Composable
    override fun invoke() {
        AppIcon(app.packageName, app.iconPng, size = ROW_ICON)
    }
}
