/*
 * Screens and sync share InstalledAppsRepository. observeApps maps its stored rows to AppUi,
 * dropping this app and sorting by lowercased label, while seedOrRelabel and forget write to it.
 * seedOrRelabel compares the language the scanner last read names in with the current name
 * language to decide whether a scan is needed.
 */
package com.obtalio.adults.ui.model

import android.content.Context
import com.obtalio.adults.sync.InstalledAppsScanner
import com.obtalio.core.data.repo.InstalledAppsRepository
import com.obtalio.core.engine.spi.EngineHooks
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * The installed apps as the screens list them, read from the local app list that
 * [InstalledAppsScanner] fills (here and in every sync pass).
 */
@Singleton
class InstalledAppsSource @Inject constructor(
    private val installedApps: InstalledAppsRepository,
    private val scanner: InstalledAppsScanner,
    @ApplicationContext private val context: Context,
) {
    /**
     * Every listed app but this one, by name. An app the system won't suspend is marked
     * platform-refused.
     */
    fun observeApps(): Flow<List<AppUi>> = installedApps.observeAll().map { rows ->
        rows.filter { it.packageName != context.packageName }
            .map { AppUi(it.packageName, it.label, it.iconPng, platformRefused = it.unsuspendable) }
            .sortedBy { it.label.lowercase() }
    }

    /**
     * Lists the apps when none are listed yet, and lists them anew when their names were not
     * read in the chosen name language by this process (after a start, or a language change).
     */
    suspend fun seedOrRelabel() {
        // The scan is skipped only when rows exist and scannedIn equals nameLanguage. An empty
        // list always scans.
        if (installedApps.listPackages().isNotEmpty() && scanner.scannedIn == scanner.nameLanguage()) return
        // The scan runs on the IO dispatcher with the engine's current hidden set and clock.
        val scan = withContext(Dispatchers.IO) { scanner.scan(EngineHooks.snapshot().hidden, EngineHooks.nowMs()) }
        installedApps.replaceAll(scan)
    }

    /** Drops an app that left the phone, without waiting for the next scan. */
    suspend fun forget(packageName: String) {
        installedApps.forget(packageName)
    }
}
