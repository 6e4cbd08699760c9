package com.obtalio.adults.sync

import android.content.Context
import android.os.PersistableBundle
import android.util.Log

import com.obtalio.adults.ui.locale.AppLanguage
import com.obtalio.core.data.TokenStore
import com.obtalio.core.data.prefs.FirstRunStore
import com.obtalio.core.data.prefs.LifecycleStore
import com.obtalio.core.data.prefs.ProtectionStore
import com.obtalio.core.data.prefs.TeardownStore
import com.obtalio.core.engine.report.DeviceEvents
import com.obtalio.core.engine.spi.EngineHooks
import com.obtalio.core.engine.spi.ProvisioningHooks

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Records what provisioning hands over: the channel when Device Owner is observed, and the
 * language, product and channel from the admin extras. A Device Owner grant after a completed
 * removal resets the stored state first.
 */
@Singleton
class ProvisioningBinder @Inject constructor(
    private val firstRun: FirstRunStore,
    private val teardown: TeardownStore,
    private val lifecycle: LifecycleStore,
    private val protection: ProtectionStore,
    private val tokens: TokenStore,
) : ProvisioningHooks {

    override fun onDeviceOwnerObserved(context: Context, channel: String) {
        try {
            // The stores are cleared before the new channel and first-run time are recorded below.
            // Clearing them afterwards would wipe the new values.
            if (teardown.done) {
                Log.w(TAG, "Device Owner granted again after a completed removal - starting over")
                teardown.clear()
                lifecycle.clear()
                protection.clear()
                firstRun.onboardingDone = false
                // Drop the previous account's session as well.
                forgetTheOldAccount()
            }
            firstRun.recordChannel(channel)
            firstRun.markFirstRun(EngineHooks.nowMs())
        } catch (e: Exception) {
            Log.e(TAG, "Could not record the provisioning channel", e)
        }
    }

    override fun onAdminExtras(context: Context, extras: PersistableBundle?) {
        try {
            // With no extras, the language is not adopted and no channel is recorded.
            if (extras == null) return

            AppLanguage.adoptProvisioned(
                context,
                extras.getString(EXTRA_LANGUAGE),
            )

            // Only a sanitised token of the product goes into the device event.
            val actualProduct = extras.getString(EXTRA_PRODUCT)
            // A missing product extra is accepted. Only a different value raises the event, and
            // provisioning carries on either way.
            if (actualProduct != null && actualProduct != PRODUCT_ADULTS) {
                Log.e(TAG, "Provisioned from a '$actualProduct' QR, not an adults one")
                DeviceEvents.raise(
                    "wrong_product",
                    EngineHooks.nowMs(),
                    actualProduct.filter { it.isLetterOrDigit() || it == '_' },
                )
            }

            val channel = extras.getString(EXTRA_CHANNEL)
            // A blank channel keeps whatever was recorded earlier, for example by
            // onDeviceOwnerObserved.
            if (!channel.isNullOrBlank()) {
                firstRun.recordChannel(channel)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Could not read the provisioning extras", e)
        }
    }

    /**
     * Detached scope, so the Device Owner callback returns without waiting for the session to
     * be cleared.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private fun forgetTheOldAccount() {
        // The clear may finish after the new channel is recorded. A failure here is only logged.
        scope.launch {
            try { tokens.clearSession() } catch (e: Exception) {
                Log.e(TAG, "Could not drop the released phone's bearer", e)
            }
        }
    }

    private companion object {
        const val TAG = "AdultsProvisioning"

        // Extras carried by the provisioning QR.
        const val EXTRA_LANGUAGE = "com.obtalio.adults.language"
        const val EXTRA_PRODUCT = "com.obtalio.adults.product"
        const val EXTRA_CHANNEL = "com.obtalio.adults.channel"
        const val PRODUCT_ADULTS = "adults"
    }
}
