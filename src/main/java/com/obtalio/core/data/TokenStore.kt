/*
 * Keeps two strings in one private SharedPreferences file: the device token, read by currentToken
 * and set by setDeviceToken, and the policy ETag. Every write uses apply, so a read right after a
 * write already sees the new value in memory, while the disk write finishes later in the
 * background.
 */
package com.obtalio.core.data

import android.content.Context

/**
 * The device's bearer token and the policy ETag of the last mirrored policy. Kept in
 * credential-protected storage, so neither is readable before the first unlock.
 */
class TokenStore(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The device token, or null before check-in and after [clearSession]. */
    fun currentToken(): String? = prefs.getString(KEY_TOKEN, null)

    fun setDeviceToken(token: String) {
        prefs.edit().putString(KEY_TOKEN, token).apply()
    }

    /** The ETag the last policy came with; sent as If-None-Match. */
    val policyEtag: String? get() = prefs.getString(KEY_ETAG, null)

    /** Null forgets the ETag, so the next poll reads the whole policy. */
    fun setPolicyEtag(etag: String?) {
        prefs.edit().putString(KEY_ETAG, etag).apply()
    }

    /** Forgets the token and the ETag together. */
    fun clearSession() {
        // Clears the whole preferences file rather than removing two keys, so any other key kept
        // in this file is erased as well.
        prefs.edit().clear().apply()
    }

    private companion object {
        const val PREFS = "obtalio_tokens"
        const val KEY_TOKEN = "device_token"
        const val KEY_ETAG = "policy_etag"
    }
}
