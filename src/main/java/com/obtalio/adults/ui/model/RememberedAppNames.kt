package com.obtalio.adults.ui.model

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Remembers app names by package, so a rule can still be named once its app is gone
 * from the phone.
 */
@Singleton
class RememberedAppNames @Inject constructor(@ApplicationContext context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

    /** What [packageName] was last remembered as, or null if no name was stored or it can't be read. */
    fun nameOf(packageName: String): String? = try {
        // Keys are the prefix plus the package, e.g. "name:com.example.app".
        prefs.getString(KEY_PREFIX + packageName, null)
    } catch (e: Exception) {
        Log.w(TAG, "Could not read the remembered name of $packageName", e)
        null
    }

    /** Records [names], skipping anything that hasn't changed so nothing is written for no reason. */
    fun remember(names: Map<String, String>) {
        // Each name is compared with the stored one. An unreadable entry counts as null, so it is
        // written again.
        val fresh = names.filterNot { (pkg, name) -> nameOf(pkg) == name }
        if (fresh.isEmpty()) return
        try {
            val editor = prefs.edit()
            // All changes go into one editor, so a single apply() commits them together.
            fresh.forEach { (pkg, name) -> editor.putString(KEY_PREFIX + pkg, name) }
            editor.apply()
        } catch (e: Exception) {
            // A failed write is only logged; the caller isn't told.
            Log.w(TAG, "Could not remember ${fresh.size} app names", e)
        }
    }

    private companion object {
        const val PREFS_FILE = "adults_app_names"
        const val KEY_PREFIX = "name:"
        const val TAG = "AdultsAppNames"
    }
}
