/*
 * Holds two composable lambdas that take a navigation back stack entry, ignore it, and render the
 * rules screen or the reports screen.
 */
package com.obtalio.adults.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.obtalio.adults.ui.reports.ReportsScreen
import com.obtalio.adults.ui.rules.RulesScreen

object ComposableSingletonsAdultsNavGraphKt {
    internal val rulesTab: @Composable (NavBackStackEntry) -> Unit =
        @Composable {
            RulesScreen()
        }

    internal val reportsTab: @Composable (NavBackStackEntry) -> Unit =
        @Composable {
            ReportsScreen()
        }
}
