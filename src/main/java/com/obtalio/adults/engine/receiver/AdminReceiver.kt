package com.obtalio.adults.engine.receiver

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.os.PersistableBundle
import android.util.Log
import com.obtalio.adults.sync.AdultDnsHost
import com.obtalio.core.data.locale.AppLocales
import com.obtalio.core.engine.R
import com.obtalio.core.engine.policy.DeviceOwnerManager
import com.obtalio.core.engine.service.AppBlockerService
import com.obtalio.core.engine.spi.EngineHooks
import com.obtalio.core.engine.spi.ProvisioningHooks

/**
 * This product's [DeviceAdminReceiver]: reports device-owner observations through the
 * [ProvisioningHooks] registered in [EngineHooks], applies the anti-bypass floor while
 * enforcing, relays the provisioning admin extras, and starts [AppBlockerService].
 */
class AdminReceiver : DeviceAdminReceiver() {

    override fun onEnabled(context: Context, intent: Intent) {
        super.onEnabled(context, intent)
        Log.d(TAG, "Device admin enabled")
        // The channel label depends on the callback: "cable" here and "qr" after provisioning
        // completes.
        onDeviceOwnerObserved(context.applicationContext, "cable")

        // The floor is applied only while enforcing; the blocker service starts either way.
        if (EngineHooks.enforcing()) {
            applyAntiBypassFloor(context.applicationContext)
        }
        // Start blocking as soon as admin is enabled.
        AppBlockerService.start(context)
    }

    private fun applyAntiBypassFloor(appContext: Context) {
        // Runs on a daemon thread, off the receiver's thread.
        Thread {
            try {
                val manager = DeviceOwnerManager(appContext)
                // When the app is only an admin and not the device owner, nothing is changed.
                if (!manager.isDeviceOwner()) return@Thread
                manager.ensurePrivateDnsEnforced(AdultDnsHost.current(appContext))
                manager.blockVpn()
            } catch (e: Exception) {
                Log.e(TAG, "Could not apply the anti-bypass floor at enable time", e)
            }
        }.apply { isDaemon = true }.start()
    }

    override fun onDisabled(context: Context, intent: Intent) {
        super.onDisabled(context, intent)
        Log.w(TAG, "Device admin disabled")
    }

    /**
     * Provisioning finished: hands the admin extras to the registered [ProvisioningHooks],
     * reports the device-owner observation, and applies the baseline setup once activated
     * (see [applyBaselineSetup]).
     */
    override fun onProfileProvisioningComplete(context: Context, intent: Intent) {
        super.onProfileProvisioningComplete(context, intent)
        Log.d(TAG, "Profile provisioning complete")

        val extras = intent.getParcelableExtra<PersistableBundle>(
            DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE,
        )
        // Observed first, so a channel the extras name replaces the plain "qr".
        onDeviceOwnerObserved(context.applicationContext, "qr")

        // The extras may be null. A failing hook is logged so the baseline setup below still runs.
        try { EngineHooks.provisioning?.onAdminExtras(context.applicationContext, extras) }
        catch (e: Exception) { Log.e(TAG, "Provisioning extras hook failed", e) }

        applyBaselineSetup(context)
    }

    /**
     * Called when the user attempts to disable this admin. Returns the warning the system
     * shows before the admin is disabled.
     */
    override fun onDisableRequested(context: Context, intent: Intent): CharSequence {
        Log.w(TAG, "Device admin disable requested")
        return AppLocales.wrap(context).getString(R.string.admin_disable_warning)
    }

    private fun onDeviceOwnerObserved(appContext: Context, channel: String) {
        try {
            val manager = DeviceOwnerManager(appContext)
            if (manager.isDeviceOwner()) {
                // The organization id is set before the hook is told, and only when this app is
                // the device owner.
                manager.setOrganizationIdOnce()

                EngineHooks.provisioning?.onDeviceOwnerObserved(appContext, channel)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Device-owner observation hook failed", e)
        }
    }

    private fun applyBaselineSetup(context: Context) {
        val appContext = context.applicationContext
        // Before activation nothing below runs, including the start of AppBlockerService.
        if (!EngineHooks.activated()) return
        Thread {
            try {
                val manager = DeviceOwnerManager(appContext)
                if (manager.isDeviceOwner()) manager.applyBasicRestrictions()
            } catch (e: Exception) {
                Log.e(TAG, "Baseline setup failed", e)
            }
        }.apply { isDaemon = true }.start()
        // The service starts right away and does not wait for the restrictions thread to finish.
        AppBlockerService.start(context)
    }

    companion object {
        private const val TAG = "AdultsAdminReceiver"
    }
}
