/*
 * Stores a chosen language tag in device-protected preferences and applies it by wrapping contexts
 * in a copied configuration. set() only saves the tag, so contexts wrapped earlier keep their old
 * language. wrap() resolves the locale each time and records its language in active.
 */
package com.obtalio.core.data.locale

import android.content.Context
import android.content.res.Configuration
import com.obtalio.core.data.prefs.DeviceProtectedPrefs
import java.util.Locale

/**
 * The app's own language, which may differ from the system's. Kept in device-protected storage,
 * so receivers running before the first unlock speak it too.
 */
object AppLocales {

    private const val PREFS = "obtalio_locale"
    private const val KEY_TAG = "tag"

    /** The language in force (`ar`, `en`), as the last [wrap] resolved it. */
    @Volatile var active: String = Locale.getDefault().language
        private set

    /** Chooses the app's language by its tag; it applies to contexts wrapped from then on. */
    fun set(context: Context, tag: String) {
        DeviceProtectedPrefs.open(context, PREFS).edit().putString(KEY_TAG, tag).apply()
    }

    /** [base] in the app's language: the chosen one, else the system's. */
    fun wrap(base: Context): Context {
        val locale = chosen(base)
        active = locale.language
        // The configuration is copied so the base context's own Configuration is left untouched.
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        return base.createConfigurationContext(config)
    }

    /**
     * A saved tag wins. With none, the first configured locale is used: no tag and a system list
     * of ar, en gives ar.
     */
    internal fun chosen(context: Context): Locale =
        DeviceProtectedPrefs.open(context, PREFS).getString(KEY_TAG, null)?.let(Locale::forLanguageTag)
            ?: context.resources.configuration.locales[0]
}
