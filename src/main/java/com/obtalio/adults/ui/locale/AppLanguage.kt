/*
 * followSystem compares the system's language with the one last seen, kept under KEY_SYSTEM in a
 * DeviceProtectedPrefs file, and hands a changed, spoken language to AppLocales.set.
 * adoptProvisioned reduces a tag to its language and hands that over when it is spoken. Only
 * languages in SPOKEN ever reach AppLocales.
 */
package com.obtalio.adults.ui.locale

import android.app.LocaleManager
import android.content.Context
import android.content.res.Resources
import android.os.Build
import com.obtalio.core.data.locale.AppLocales
import com.obtalio.core.data.prefs.DeviceProtectedPrefs
import java.util.Locale

/**
 * Where the app's language comes from besides its own switch: the system's language for this app
 * (the per-app setting, else the phone's), which the app follows when it changes, and the language
 * a provisioning QR names. Both are kept through [AppLocales].
 */
object AppLanguage {

    /** The languages the app speaks (res/xml/locales_config.xml). */
    private val SPOKEN = setOf("ar", "en")

    private const val PREFS = "obtalio_app_language"
    private const val KEY_SYSTEM = "system_seen"

    /**
     * Adopts the system's language for this app when it changed since last seen and differs from
     * the one the app speaks; true when it did, so a screen built in the old one is rebuilt. The
     * first sight only notes it: the language chosen at provisioning or on Welcome stands.
     */
    fun followSystem(context: Context): Boolean {
        val system = systemLanguage(context)
        val prefs = DeviceProtectedPrefs.open(context, PREFS)
        val seen = prefs.getString(KEY_SYSTEM, null)
        if (system == seen) return false
        // The new value is stored before the other checks, so each change is seen once. A switch
        // to a language the app doesn't speak is noted and ignored, and a later switch back counts
        // as a new change.
        prefs.edit().putString(KEY_SYSTEM, system).apply()
        // seen being null marks the first sight, which only records. A language that is already
        // active needs no switch.
        if (seen == null || system !in SPOKEN || system == AppLocales.active) return false
        AppLocales.set(context, system)
        return true
    }

    /** Takes the language a provisioning QR named ([tag], BCP-47), when the app speaks it. */
    fun adoptProvisioned(context: Context, tag: String?) {
        // Only the language subtag counts, so a tag like ar-EG becomes ar. A null tag does
        // nothing.
        val language = tag?.let { Locale.forLanguageTag(it).language } ?: return
        if (language in SPOKEN) AppLocales.set(context, language)
    }

    private fun systemLanguage(context: Context): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val perApp = context.getSystemService(LocaleManager::class.java)?.applicationLocales
            // Android 13 and later have a per-app setting, and its first locale wins when one is
            // set.
            if (perApp != null && !perApp.isEmpty) return perApp[0].language
        }
        // Otherwise the phone's first system locale is used.
        return Resources.getSystem().configuration.locales[0].language
    }
}
