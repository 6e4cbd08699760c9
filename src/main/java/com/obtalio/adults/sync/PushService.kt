/*
 * Takes a registration token handed in as a string extra of the intent that starts the service,
 * passes it to FcmTokenRegistrar.submit through onNewToken, and stops. Binding is refused.
 */
package com.obtalio.adults.sync

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Stands in for the push service (Firebase Cloud Messaging), which can't be had here. It keeps
 * only the push service's new-token callback, [onNewToken], which hands the token to
 * [FcmTokenRegistrar]; a token comes in as the [EXTRA_TOKEN] extra of an intent that starts it.
 */
class PushService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, or one without the extra, submits nothing, but the service still stops.
        intent?.getStringExtra(EXTRA_TOKEN)?.let(::onNewToken)
        stopSelf(startId)
        return START_NOT_STICKY
    }

    /** The push service's callback for a new registration token. */
    fun onNewToken(token: String) {
        FcmTokenRegistrar.submit(token)
    }

    companion object {
        const val EXTRA_TOKEN = "token"
    }
}
