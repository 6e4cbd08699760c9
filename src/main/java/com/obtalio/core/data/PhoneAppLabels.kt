/*
 * Reads app labels by building a context for each app's package with a configuration set to the
 * chosen locales, so its label resources resolve in that language. A Reader holds the package
 * manager and locales for one pass. Its candidates come lazily: the localized launcher and app
 * labels first, then the labels the system loads.
 */
package com.obtalio.core.data

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import android.util.Log

/** Reads the names apps give themselves, in a chosen language rather than the system's. */
class PhoneAppLabels(private val context: Context) {

    /** A reader of labels in [locales]; one serves a whole pass over the phone's apps. */
    fun reader(pm: PackageManager, locales: LocaleList): Reader = Reader(pm, locales)

    inner class Reader(private val pm: PackageManager, val languages: LocaleList) {

        /**
         * The app's candidate names, lazily: its launcher activities' labels and then its own,
         * read in [languages]; after them, the labels the system shows.
         */
        fun candidates(info: ApplicationInfo, launchers: List<ResolveInfo>): Sequence<CharSequence> = sequence {
            // Because the sequence is lazy, the package context is built only when iteration
            // starts, and a caller that stops early skips the later lookups.
            val res = localized(info)
            // A launcher with no activityInfo or no labelRes gives id 0, which text skips.
            for (launcher in launchers) text(res, launcher.activityInfo?.labelRes ?: 0)?.let { yield(it) }
            text(res, info.labelRes)?.let { yield(it) }
            // These system-loaded labels come last as a fallback when no localized one was usable.
            for (launcher in launchers) yield(launcher.loadLabel(pm))
            yield(pm.getApplicationLabel(info))
        }

        /** The app's resources in [languages]; null when the app can't be read. */
        private fun localized(info: ApplicationInfo): Resources? = try {
            val config = Configuration().apply { setLocales(languages) }
            context.createPackageContext(info.packageName, 0).createConfigurationContext(config).resources
        } catch (e: Exception) {
            // Any failure, such as the package being gone, is logged at debug level and drops only
            // the localized names.
            Log.d(TAG, "No resources for ${info.packageName}", e)
            null
        }

        private fun text(res: Resources?, id: Int): CharSequence? =
            if (res == null || id == 0) null else try {
                res.getText(id)
            } catch (e: Resources.NotFoundException) {
                null
            }
    }

    private companion object {
        const val TAG = "ObtalioAppLabels"
    }
}
