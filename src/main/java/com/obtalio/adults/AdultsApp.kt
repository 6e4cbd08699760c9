/*
 * Starts the sync bootstrap once per process. The call must come after super.onCreate, because the
 * base class's onCreate is what gives the injected field its value.
 */
package com.obtalio.adults

import com.obtalio.adults.sync.SyncBootstrap
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject

/**
 * The application. Hilt injects it before [onCreate] runs, and its one job there is to start the
 * sync and enforcement wiring for the process.
 */
@HiltAndroidApp
class AdultsApp : Hilt_AdultsApp() {

    /**
     * Left unset until Hilt_AdultsApp injects it, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    @Inject lateinit var syncBootstrap: SyncBootstrap

    override fun onCreate() {
        super.onCreate()
        syncBootstrap.start()
    }
}
