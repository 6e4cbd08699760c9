package com.obtalio.adults.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import com.obtalio.adults.ui.locale.AppLanguage
import com.obtalio.core.data.locale.AppLocales
import com.obtalio.core.data.prefs.FirstRunStore
import com.obtalio.core.data.theme.AppThemeMode
import com.obtalio.core.design.ObtalioAccent
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.applyObtalioWindowGround
import com.obtalio.core.engine.policy.DeviceOwnerManager
import com.obtalio.core.engine.spi.EngineHooks
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * The single activity of the Adults module. On start it picks a destination from the live
 * DeviceOwner role and the persisted onboarding flag ([startFor]), and hosts every screen inside
 * the one [ObtalioTheme], so the palette and the language follow the app-wide settings.
 */
@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    /** The persisted first-run state, so onboarding is only shown until it has been completed. */
    @Inject lateinit var firstRun: FirstRunStore

    override fun attachBaseContext(base: Context) {
        // Resolve the follow-the-system app language before the base context is built.
        AppLanguage.followSystem(base)
        // The per-app language must own the base context before anything reads strings.
        super.attachBaseContext(AppLocales.wrap(base))
    }

    // Whether this launch started as the DeviceOwner. Sampled once in onCreate; if the role changes
    // while the activity is alive, onResume restarts it so the start destination is resolved again.
    private var openedManaged = false

    // The current palette. The window ground and the system-bar icons live outside the ObtalioTheme,
    // so they are re-applied whenever this flips.
    private var dark by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Sample the role once and commit to that start for this whole launch (see openedManaged).
        openedManaged = DeviceOwnerManager(this).isDeviceOwner()
        // Onboarding counts as done when either the stored flag is set or EngineHooks.activated()
        // returns true, so either one alone leads straight to "home".
        val startDestination = startFor(
            managed = openedManaged,
            onboardingDone = firstRun.onboardingDone || EngineHooks.activated(),
        )
        // Window ground and bar icon brightness for this launch's palette, then edge-to-edge layout.
        dark = AppThemeMode.isDark(this)
        applyObtalioWindowGround(isDark = dark, accent = ACCENT)
        WindowCompat.setDecorFitsSystemWindows(window, false)

        setContent {
            ObtalioTheme(darkTheme = dark, accent = ACCENT) {
                // Resetting onboarding relaunches the activity rather than navigating, so startFor
                // picks the start destination again.
                AdultsNavGraph(startDestination = startDestination, onDeviceOwnerChanged = ::restartFresh)
            }
        }
    }

    /**
     * Handles the configuration changes this activity declares. A change of the followed system
     * language recreates the activity; otherwise a theme flip re-applies the window ground and bar
     * icons, and a change that leaves the theme as it was does nothing.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The language check runs first. When followSystem reports true, the activity is recreated
        // and the theme check is skipped, because the new instance samples the palette again in
        // onCreate.
        if (AppLanguage.followSystem(this)) {
            recreate()
            return
        }
        val nowDark = AppThemeMode.isDark(this, newConfig)
        // Only a real flip writes dark and re-applies the window ground.
        if (nowDark == dark) return
        dark = nowDark
        applyObtalioWindowGround(isDark = dark, accent = ACCENT)
    }

    /**
     * The ownership role can change while the activity is in the background. On return, restart
     * if it no longer matches the role this launch started with.
     */
    override fun onResume() {
        super.onResume()
        // A new DeviceOwnerManager is built on every resume, so the role is read live rather than
        // taken from the value sampled in onCreate.
        if (DeviceOwnerManager(this).isDeviceOwner() != openedManaged) {
            restartFresh()
        }
    }

    /** Relaunches this activity in a fresh task, so the start destination is resolved again. */
    internal fun restartFresh() {
        // CLEAR_TASK with NEW_TASK empties the current task, including this activity, so back
        // navigation cannot return to screens chosen for the old role.
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
        )
    }

    /**
     * The start destination: "notManaged" when this app is not the DeviceOwner, otherwise "home"
     * once onboarding is done and "onboarding" before that.
     */
    private fun startFor(managed: Boolean, onboardingDone: Boolean): String {
        // Without the DeviceOwner role the onboarding flag is never consulted.
        if (!managed) return AdultsRoutes.NOT_MANAGED
        if (onboardingDone) return AdultsRoutes.HOME
        return "onboarding"
    }

    private companion object {
        /** The accent used for both the theme and the window ground. */
        val ACCENT = ObtalioAccent.GOLD
    }
}
