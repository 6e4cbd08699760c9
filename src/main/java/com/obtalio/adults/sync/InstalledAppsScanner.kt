/*
 * Builds one record for each installed app that has a launcher activity or is in the caller's
 * hidden set, with a name in the chosen name language and a 96-pixel PNG icon. scan runs a single
 * launcher query grouped by package, then walks the installed applications, including
 * uninstalled-package entries, and keeps only matching ones. Each kept app's launcher activities
 * feed its label lookup. After each scan, scannedIn holds the languages the names actually
 * resolved in, so read it only once scan has returned.
 */
package com.obtalio.adults.sync

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Base64
import android.util.Log

import com.obtalio.core.data.AppNameLanguage
import com.obtalio.core.data.PhoneAppLabels
import com.obtalio.core.data.ScannedAppLabel
import com.obtalio.core.data.db.entity.InstalledAppEntity

import dagger.hilt.android.qualifiers.ApplicationContext

import java.io.ByteArrayOutputStream

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Lists the apps on this phone that are launchable or hidden, with their names in the chosen
 * language and their icons.
 */
@Singleton
class InstalledAppsScanner @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val phoneLabels = PhoneAppLabels(context)

    /** The BCP-47 languages the names of the last scan resolved under. */
    @Volatile var scannedIn: String? = null
        private set

    fun scan(hiddenPackages: Set<String>, atMs: Long): List<InstalledAppEntity> {
        val pm = context.packageManager
        // One reader per scan, so every label in this scan resolves against the same language
        // list.
        val reader = phoneLabels.reader(pm, AppNameLanguage.locales(AppNameLanguage.chosen(context)))
        // One launcher query for the whole phone, grouped per package.
        val launchers = launcherActivities(pm)
        val launchable = launchers.keys
        // If enumeration fails, the scan returns an empty list even when launcher activities were
        // found.
        val installed = try {
            pm.getInstalledApplications(PackageManager.MATCH_UNINSTALLED_PACKAGES)
        } catch (e: Exception) {
            Log.e(TAG, "Could not enumerate installed applications", e)
            emptyList()
        }
        // Upper bound on the output size, since each kept app is in at least one of the two sets.
        val out = ArrayList<InstalledAppEntity>(launchable.size + hiddenPackages.size)
        for (info in installed) {
            val pkg = info.packageName ?: continue
            val isLaunchable = pkg in launchable
            val isHidden = pkg in hiddenPackages
            // A package in both sets is kept once, with drawer and hidden both true.
            if (!isLaunchable && !isHidden) continue
            out.add(
                InstalledAppEntity(
                    packageName = pkg,
                    label = labelOf(reader, info, pkg, launchers[pkg].orEmpty()),
                    iconPng = encodeIcon(pm, info),
                    drawer = isLaunchable,
                    hidden = isHidden,
                    reportedAt = atMs,
                )
            )
        }
        // The languages the names were actually resolved in.
        scannedIn = reader.languages.toLanguageTags()
        return out
    }

    /** Launchable activities grouped per package, in one query for the whole phone. */
    private fun launcherActivities(pm: PackageManager): Map<String, List<ResolveInfo>> = try {
        val query = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        pm.queryIntentActivities(query, 0)
            .filter { it.activityInfo?.packageName != null }
            .groupBy { it.activityInfo.packageName }
    } catch (e: Exception) {
        Log.e(TAG, "Could not query launchable activities", e)
        emptyMap()
    }

    private fun labelOf(
        reader: PhoneAppLabels.Reader,
        info: ApplicationInfo,
        pkg: String,
        launchers: List<ResolveInfo>,
    ): String {
        // The candidate activity names are the application's class name and name, then each
        // launcher activity's name, in that order, and they may contain nulls.
        val activityNames = listOf(info.className, info.name) + launchers.map { it.activityInfo?.name }
        return ScannedAppLabel.pick(pkg, activityNames, reader.candidates(info, launchers))
    }

    /** The chosen name language as BCP-47 tags. */
    fun nameLanguage(): String =
        AppNameLanguage.locales(AppNameLanguage.chosen(context)).toLanguageTags()

    private fun encodeIcon(pm: PackageManager, info: ApplicationInfo): ByteArray? =
        try {
            val drawable: Drawable = pm.getApplicationIcon(info)
            val bitmap = drawable.toBitmap()
            // PNG is lossless, so the quality argument does not change the bytes.
            ByteArrayOutputStream().use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, PNG_QUALITY, out)
                out.toByteArray()
            }
        } catch (e: Exception) {
            // A failed icon gives a null icon but still keeps the app in the list.
            Log.d(TAG, "No icon for ${info.packageName}", e)
            null
        }

    private fun Drawable.toBitmap(): Bitmap {
        if (this is BitmapDrawable && bitmap != null) {
            // Bitmap icons are rescaled straight to 96 by 96 pixels whatever their original size.
            return Bitmap.createScaledBitmap(bitmap, ICON_SIZE_PX, ICON_SIZE_PX, true)
        }
        // Any other drawable is drawn onto a fresh 96 by 96 ARGB canvas, with bounds set to the
        // full canvas so it fills it.
        val bitmap = Bitmap.createBitmap(ICON_SIZE_PX, ICON_SIZE_PX, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        setBounds(0, 0, canvas.width, canvas.height)
        draw(canvas)
        return bitmap
    }

    private companion object {
        const val TAG = "AdultsAppsScan"
        const val ICON_SIZE_PX = 96
        const val PNG_QUALITY = 100
    }

    /** Icon bytes encoded for the wire (base64, no wrapping). */
    fun encodeForWire(png: ByteArray?): String? =
        png?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
}
