package com.obtalio.adults.data

import android.content.Context
import android.util.Base64
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Keeps the store info learned about packages.
 *
 * Small facts, such as the store's name, are kept in a private key-value store. The icon is
 * larger, so it lives as a file of its own in the app's private directory, capped in size.
 * [needsAsking] decides when a package is asked about again.
 */
@Singleton
class StoreInfoCache @Inject constructor(
    @ApplicationContext context: Context,
) {

    /**
     * All packages share this one file; each fact is keyed by a prefix from the companion plus the
     * package name, e.g. "st:com.example.app".
     */
    private val prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
    private val iconDir = File(context.filesDir, ICON_DIR)

    /** The icon bytes read this session, so the same icon is read once rather than each time a tile draws it. */
    private val icons = ConcurrentHashMap<String, ByteArray>()

    /** Increases whenever something is learned. */
    private val changes = MutableStateFlow(0)

    /** Changes as new information arrives, a screen collects it to refresh itself. */
    val version: StateFlow<Int> = changes.asStateFlow()

    /**
     * The store's name in the language given, falling back to the name in the other language,
     * or null when neither is known.
     */
    fun nameOf(packageName: String, english: Boolean): String? = try {
        // The requested language is tried first, so an English-only name still shows when Arabic
        // is asked for, and the reverse.
        val wanted = if (english) KEY_EN else KEY_AR
        val other = if (english) KEY_AR else KEY_EN
        prefs.getString(wanted + packageName, null) ?: prefs.getString(other + packageName, null)
    } catch (e: Exception) {
        Log.w(TAG, "Could not read the store name of $packageName", e)
        null
    }

    /** The icon's raw image bytes, or null if there is none. */
    fun iconOf(packageName: String): ByteArray? {
        // A cached entry is never removed here, only replaced by saveIcon, so a hit skips the disk
        // entirely.
        icons[packageName]?.let { return it }
        return try {
            // takeIf returns null for a missing file without an exception, so a package with no
            // icon costs no log line.
            val bytes = File(iconDir, fileName(packageName)).takeIf { it.isFile }?.readBytes()
            // Only a found icon is cached, so a package without one is looked up on disk again
            // each time.
            if (bytes != null) icons[packageName] = bytes
            bytes
        } catch (e: Exception) {
            Log.w(TAG, "Could not read the store icon of $packageName", e)
            null
        }
    }

    /** True when we should ask for this package again now. */
    fun needsAsking(packageName: String, nowMs: Long): Boolean = StoreInfoAsk.due(
        status = prefs.getString(KEY_STATUS + packageName, null).orEmpty(),
        askedAtMs = prefs.getLong(KEY_ASKED + packageName, 0L),
        nowMs = nowMs,
    )

    /**
     * Saves what the server answered.
     *
     * A [pending] answer is only noted as a time of asking; the status, names and icon are kept
     * only for a resolved answer.
     */
    fun record(
        packageName: String,
        found: Boolean,
        pending: Boolean,
        nameAr: String?,
        nameEn: String?,
        iconBase64: String?,
        nowMs: Long,
    ) {
        try {
            // The time of asking is written for pending and resolved answers alike, so needsAsking
            // sees every attempt; the keys in this edit are applied together.
            val edit = prefs.edit().putLong(KEY_ASKED + packageName, nowMs)
            if (!pending) {
                edit.putString(KEY_STATUS + packageName, if (found) StoreInfoAsk.FOUND else StoreInfoAsk.MISSING)
                if (nameAr != null) edit.putString(KEY_AR + packageName, nameAr)
                if (nameEn != null) edit.putString(KEY_EN + packageName, nameEn)
            }
            edit.apply()

            // Only a resolved answer's icon is kept; an answer without one leaves a saved icon in place.
            if (!pending && iconBase64 != null) saveIcon(packageName, iconBase64)

            // Only a resolved answer changes what the screens show.
            if (!pending) changes.value++
        } catch (e: Exception) {
            Log.w(TAG, "Could not keep the store info of $packageName", e)
        }
    }

    private fun saveIcon(packageName: String, base64: String) {
        // Malformed base64 throws here and is caught in record after the names are applied, so the
        // names stay but version is not increased.
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        // An empty icon is ignored. The ceiling below is 200 * 1024 = 204,800 bytes, and an icon
        // of exactly that size is kept.
        if (bytes.isEmpty()) return

        // A larger icon is not kept, and the tile falls back to the icon from the device.
        if (bytes.size > MAX_ICON_BYTES) return

        iconDir.mkdirs()
        File(iconDir, fileName(packageName)).writeBytes(bytes)
        // Replaces any cached copy, so iconOf returns the new icon without reading the file back.
        icons[packageName] = bytes
    }

    private fun fileName(packageName: String): String = "$packageName.img"

    private companion object {
        const val TAG = "AdultsStoreInfo"
        const val PREFS_FILE = "adults_store_info"
        const val ICON_DIR = "store_icons"

        const val KEY_STATUS = "st:"
        const val KEY_ASKED = "at:"
        const val KEY_AR = "ar:"
        const val KEY_EN = "en:"

        /** A hard ceiling on a stored icon. */
        const val MAX_ICON_BYTES = 200 * 1024
    }
}
