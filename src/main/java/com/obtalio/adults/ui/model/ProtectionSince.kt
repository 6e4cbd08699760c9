package com.obtalio.adults.ui.model

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.obtalio.adults.network.AdultsApi
import com.obtalio.core.data.TokenStore
import com.obtalio.core.network.ApiCall
import com.obtalio.core.network.Instants
import com.obtalio.core.network.valueOrNull
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Remembers when protection was set up on this phone.
 *
 * The date is read from the server's profile and kept in preferences, so it survives
 * launches and is available offline.
 */
@Singleton
class ProtectionSince @Inject constructor(
    private val api: AdultsApi,
    private val tokens: TokenStore,
    @ApplicationContext context: Context,
) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

    // Epoch millis, or null when it isn't known yet.
    private val since = MutableStateFlow(
        prefs.getLong(KEY_SINCE, 0L).takeIf { it > 0L }
    )

    /** When protection was set up, in epoch millis — null while it isn't known. */
    fun observe(): StateFlow<Long?> = since.asStateFlow()

    /**
     * Asks the server for the date protection was provisioned.
     *
     * Best-effort: a failed fetch leaves the last remembered date in place.
     */
    suspend fun refresh() {
        try {
            // Without a token there is nothing to ask for, so forget any remembered date.
            if (tokens.currentToken().isNullOrBlank()) {
                store(null)
                return
            }
            // With no value back, this returns without storing, so the remembered date stays as it
            // was.
            val me = ApiCall.execute { api.me() }.valueOrNull() ?: return
            store(Instants.toEpochMillis(me.protection.provisionedAt))
        } catch (e: CancellationException) {
            // Rethrown so cancelling the calling coroutine isn't swallowed by the catch-all below
            // and logged as a failed fetch.
            throw e
        } catch (e: Exception) {
            // Keep the last remembered date and leave a trace.
            Log.d(TAG, "Could not read when protection started", e)
        }
    }

    // Publishes the value and persists it; null removes the stored date.
    private fun store(ms: Long?) {
        // The flow changes at once, but apply() writes to disk asynchronously, so observers can
        // see a value before it is persisted.
        since.value = ms
        // Only values above zero survive a relaunch, because startup reads 0 or less back as null.
        if (ms != null) prefs.edit().putLong(KEY_SINCE, ms).apply()
        else prefs.edit().remove(KEY_SINCE).apply()
    }

    private companion object {
        const val PREFS_FILE = "adults_ui"
        const val KEY_SINCE = "protected_since_ms"
        const val TAG = "AdultsProtectionSince"
    }
}
