/*
 * Reads which language the app's resources resolve in, and opens the system screen where the user
 * changes it. The two functions are independent and share no state.
 */
package com.obtalio.core.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/** The name of the language the app is shown in, written in that language ("العربية", "English"). */
fun appLanguageName(context: Context): String {
    // The first locale of the configuration is the one resources resolve in. The name is written
    // in that same locale, and its first letter is titlecased by that locale's rules.
    val locale = context.resources.configuration.locales[0]
    return locale.getDisplayLanguage(locale).replaceFirstChar { it.titlecase(locale) }
}

/**
 * Opens the system screen where the app's language is chosen: the per-app language page from
 * Android 13, the device language settings before.
 */
fun openLanguageSettings(context: Context) {
    // From API 33 the intent carries a package URI so the system opens this app's own language
    // page. Earlier releases have no such page and get the device-wide locale screen.
    val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Intent(Settings.ACTION_APP_LOCALE_SETTINGS, Uri.fromParts("package", context.packageName, null))
    } else {
        Intent(Settings.ACTION_LOCALE_SETTINGS)
    }
    // FLAG_ACTIVITY_NEW_TASK lets the call work from a context that is not an activity, such as
    // the application.
    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
