package com.obtalio.core.engine.spi

import android.content.Context
import android.os.PersistableBundle

/** What the product records when the device-owner role arrives. */
interface ProvisioningHooks {
    /** This app was seen to be device owner, provisioned through [channel] ("cable" or "qr"). */
    fun onDeviceOwnerObserved(context: Context, channel: String)

    /** The admin extras bundle handed over by provisioning, if any. */
    fun onAdminExtras(context: Context, extras: PersistableBundle?)
}
