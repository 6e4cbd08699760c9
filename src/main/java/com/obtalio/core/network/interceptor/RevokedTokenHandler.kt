/*
 * Turns HTTP answers into a single revoked flag that stays set until clear runs. onAnswer only
 * ever sets the flag, and clear only ever resets it.
 */
package com.obtalio.core.network.interceptor

import com.obtalio.core.data.prefs.TeardownStore
import com.obtalio.core.network.ApiProduct

/**
 * Notes when the server stops taking the device's token: a 401 to a device path of [product]
 * that carried a token. While a removal is under way or done the server drops the device on
 * purpose, so a 401 then reports nothing.
 */
class RevokedTokenHandler(
    private val teardown: TeardownStore,
    private val product: ApiProduct,
) {
    /** True from a reported revocation until [clear]. */
    @Volatile
    var revoked: Boolean = false
        private set

    /** Called by the HTTP client for every answer to a request sent with a token. */
    fun onAnswer(path: String, status: Int) {
        // Any other status, or a 401 whose path lacks "/" followed by devicePrefix, returns at
        // once and leaves the flag untouched.
        if (status != HTTP_UNAUTHORIZED || !path.contains("/" + product.devicePrefix)) return
        if (teardown.halted || teardown.done) return
        revoked = true
    }

    /** Forgets a revocation, once the device holds a token the server takes again. */
    fun clear() {
        revoked = false
    }

    private companion object {
        const val HTTP_UNAUTHORIZED = 401
    }
}
