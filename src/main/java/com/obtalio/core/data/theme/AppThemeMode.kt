/*
 * Stores the user's theme choice in a private SharedPreferences file and turns it into a
 * dark-or-light decision. isDark reads the stored choice through resolved. Any value other than
 * `dark` or `light` falls back to following the night mode of the configuration.
 */
package com.obtalio.core.data.theme

import android.content.Context
import android.content.res.Configuration

/** The theme the user chose: `system` (the default), `light` or `dark`. */
object AppThemeMode {

    private const val PREFS = "obtalio_theme"
    private const val KEY_MODE = "mode"
    private const val SYSTEM = "system"
    private const val DARK = "dark"
    private const val LIGHT = "light"

    /** The stored choice, `system` when none is stored. */
    fun resolved(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_MODE, SYSTEM) ?: SYSTEM

    fun store(context: Context, mode: String) {
        // apply() updates the in-memory preferences at once and writes them to disk later, so
        // resolved sees the new value straight away. Any string is accepted, and one that isn't
        // `dark` or `light` acts as `system`.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_MODE, mode).apply()
    }

    /** Whether to draw dark: the choice, or under `system` the night mode of [config] (the context's by default). */
    fun isDark(context: Context, config: Configuration? = null): Boolean = when (resolved(context)) {
        DARK -> true
        LIGHT -> false
        else -> ((config ?: context.resources.configuration).uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
    }
}
