package com.obtalio.adults.ui.lock

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.graphics.drawable.toBitmap
import com.obtalio.adults.R
import com.obtalio.core.data.AppNameLanguage
import com.obtalio.core.data.PhoneAppLabels
import com.obtalio.core.data.ScannedAppLabel
import com.obtalio.core.design.components.appRowLabel

/** Edge length, in px, of a decoded tile icon. */
private const val ICON_PX = 128

private const val TAG = "AdultsAppTiles"

/**
 * The installed app tiles for [packages], sorted by package name and remembered by [packages] plus the
 * unknown-app label. Packages that are no longer installed, or whose metadata cannot be read, drop out.
 * Labels resolve via [ScannedAppLabel] against the chosen app-name language.
 */
@Composable
fun rememberAppTiles(packages: Set<String>): List<AppTile> {
    val context = LocalContext.current
    // stringResource is composable, so the label is read here rather than inside remember; as a
    // key, it rebuilds the tiles when the language changes.
    val fallback = stringResource(R.string.app_unknown)
    return remember(packages, fallback) {
        val labels = PhoneAppLabels(context)
        val pm = context.packageManager
        // One reader serves every package in this pass. It is built for the locales of the chosen
        // app-name language.
        val reader = labels.reader(pm, AppNameLanguage.locales(AppNameLanguage.chosen(context)))
        // Sorting fixes the grid order whatever the set's iteration order. Deep links are never
        // set on this path.
        packages.sorted().mapNotNull { pkg -> loadTile(context, reader, pkg, fallback, null) }
    }
}

/**
 * Loads one app's tile, or `null` when it is no longer installed or its metadata cannot be read. An
 * unreadable icon leaves the tile without one.
 */
private fun loadTile(
    context: Context,
    reader: PhoneAppLabels.Reader,
    pkg: String,
    fallback: String,
    deepLink: String?,
): AppTile? {
    val pm = context.packageManager
    val info = try {
        pm.getApplicationInfo(pkg, 0)
    } catch (_: PackageManager.NameNotFoundException) {
        return null
    } catch (e: Exception) { // a bad read must not blank the kiosk grid
        Log.w(TAG, "Could not read $pkg", e)
        return null
    }
    val icon = try {
        // Every icon is drawn into a square 128 by 128 bitmap, whatever the drawable's own size.
        pm.getApplicationIcon(info).toBitmap(ICON_PX, ICON_PX).asImageBitmap()
    } catch (e: Exception) {
        Log.d(TAG, "No icon for $pkg", e)
        null
    }
    return AppTile(
        packageName = pkg,
        label = kioskTileLabel(pkg, labelCandidates(pm, reader, info, pkg), fallback),
        icon = icon,
        deepLink = deepLink,
    )
}

/**
 * The label a kiosk tile shows for one app: [ScannedAppLabel]'s pick (class names, then launcher
 * labels), else [unknownApp] rather than the package-id word.
 */
fun kioskTileLabel(packageName: String, candidates: LabelCandidates, unknownApp: String): String =
    appRowLabel(packageName, ScannedAppLabel.pick(packageName, candidates.classNames, candidates.labels), unknownApp)

/**
 * The label candidates for one installed app: the app's class names, then every launcher activity's
 * name, alongside the labels the reader offers.
 */
private fun labelCandidates(
    pm: PackageManager,
    reader: PhoneAppLabels.Reader,
    info: ApplicationInfo,
    pkg: String,
): LabelCandidates {
    val activities = launcherActivities(pm, pkg)
    // Application-level class names come before launcher activities. Entries stay null where
    // activityInfo or a name is missing.
    val classNames = listOf(info.className, info.name) + activities.map { it.activityInfo?.name }
    return LabelCandidates(
        classNames = classNames,
        labels = reader.candidates(info, activities),
    )
}

/** The app's launcher activities, scoped to one package. */
private fun launcherActivities(pm: PackageManager, pkg: String): List<ResolveInfo> = try {
    pm.queryIntentActivities(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg),
        0,
    )
} catch (e: Exception) {
    Log.d(TAG, "No launcher activities for $pkg", e)
    // With no launcher activities, only the application-level names and labels remain as
    // candidates.
    emptyList()
}
