/*
 * Hashes the Android id, maker and model, joined by '|', into one lowercase hex string.
 */
package com.obtalio.core.engine.identity

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest

/** A stable digest that tells this phone apart without sending its identifiers. */
object HardwareIdentity {

    /** SHA-256, in hex, of the Android id with the maker and model. */
    fun compute(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest("$androidId|${Build.MANUFACTURER}|${Build.MODEL}".toByteArray())
        // Each byte formats as two hex digits, so the result is always 64 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
