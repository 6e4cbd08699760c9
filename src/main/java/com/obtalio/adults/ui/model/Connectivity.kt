package com.obtalio.adults.ui.model

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Best-effort check of whether the device is online. When the network state
 * cannot be read or no capabilities are known, it reports online.
 */
@Singleton
class Connectivity @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    fun isOnline(): Boolean = try {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // With no active network, caps is null, and that counts as online.
        val caps = cm?.activeNetwork?.let(cm::getNetworkCapabilities)
        // Only a known capability set that lacks internet reports offline.
        caps == null || caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    } catch (e: Exception) {
        // Any failure to read the state is logged and treated as online, so this check never
        // throws.
        Log.d(TAG, "Could not read the network state", e)
        true
    }

    private companion object {
        const val TAG = "AdultsConnectivity"
    }
}
