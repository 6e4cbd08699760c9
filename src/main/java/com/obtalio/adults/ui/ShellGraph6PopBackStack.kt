/*
 * Invoking this pops one entry from the held controller's back stack and discards the returned
 * Boolean.
 */
package com.obtalio.adults.ui

import androidx.navigation.NavHostController

internal class ShellGraph6PopBackStack(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
