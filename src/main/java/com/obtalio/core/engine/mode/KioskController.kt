/*
 * Turns a resolved kiosk into the device owner's lock-task package list; hold sets it and release
 * clears it.
 */
package com.obtalio.core.engine.mode

import com.obtalio.core.engine.policy.DeviceOwnerManager

/** Grants and withdraws lock task for the apps a kiosk allows. */
class KioskController(private val owner: DeviceOwnerManager) {

    /** Lets this app and the kiosk's apps into lock task. */
    fun hold(resolved: Resolved) {
        // This app is always included; null sets add nothing, and duplicates fold into the set.
        owner.setLockTaskPackages(
            setOf(owner.packageName) + resolved.allowed.orEmpty() + resolved.lockTaskOnly.orEmpty(),
        )
    }

    /** Withdraws every lock-task grant, which ends lock task for the apps still in it. */
    fun release() {
        owner.setLockTaskPackages(emptySet())
    }
}
