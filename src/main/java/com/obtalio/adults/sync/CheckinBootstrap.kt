/*
 * Gives the device its identity with the server. ensureToken checks in only when TokenStore holds
 * no token. checkIn sends the hardware digest and the first-run channel, stores the returned token
 * on success, and reports reachability as a Reach value.
 */
package com.obtalio.adults.sync

import android.content.Context
import android.util.Log
import com.obtalio.adults.network.AdultsApi
import com.obtalio.core.data.TokenStore
import com.obtalio.core.data.prefs.FirstRunStore
import com.obtalio.core.engine.identity.HardwareIdentity
import com.obtalio.core.network.ApiCall
import com.obtalio.core.network.ApiResult
import com.obtalio.core.network.dto.CheckinBody
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Checks the device in with the server and keeps the device token every later call carries.
 */
@Singleton
class CheckinBootstrap @Inject constructor(
    @ApplicationContext private val context: Context,
    private val api: AdultsApi,
    private val tokens: TokenStore,
    private val firstRun: FirstRunStore,
) {
    /** True once the device holds a token; checks in first when it holds none. */
    suspend fun ensureToken(): Boolean = tokens.currentToken() != null || checkIn() == Reach.OK

    /**
     * Names the device by its hardware digest and provisioning channel, and keeps the token the
     * server answers with. Offline and refused are told apart for the sync pass.
     */
    suspend fun checkIn(): Reach {
        val body = CheckinBody(HardwareIdentity.compute(context), firstRun.channel)
        // Only Success stores a token, so a failed check-in leaves any earlier token in place.
        return when (val result = ApiCall.execute { api.checkin(body) }) {
            is ApiResult.Success -> {
                tokens.setDeviceToken(result.value.token)
                Reach.OK
            }
            is ApiResult.Offline -> Reach.OFFLINE
            else -> {
                // Refused and broken replies are logged and return FAILED. Offline returns OFFLINE
                // and is not logged.
                Log.w(TAG, "Check-in failed: $result")
                Reach.FAILED
            }
        }
    }

    private companion object {
        const val TAG = "AdultsCheckin"
    }
}
