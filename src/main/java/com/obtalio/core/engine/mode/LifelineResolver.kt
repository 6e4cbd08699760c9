/*
 * Builds the set of apps a paused phone keeps from the renewal-screen store's lists plus the
 * system's default dialer and SMS app, keeping only installed packages.
 */
package com.obtalio.core.engine.mode

import android.content.Context
import android.provider.Telephony
import android.telecom.TelecomManager
import com.obtalio.core.data.prefs.RenewalScreenStore
import com.obtalio.core.engine.policy.DeviceOwnerManager

/**
 * The lifeline a paused phone keeps: the served kiosk packages and the installed phone, messages
 * and contacts apps (the defaults and the maker's candidates the policy names), with the in-call
 * screens let into lock task only.
 */
class LifelineResolver(
    private val context: Context,
    private val owner: DeviceOwnerManager,
    private val renewalScreen: RenewalScreenStore,
) {
    /**
     * @property packages The apps offered while the phone is paused.
     * @property lockTaskOnly The packages let into lock task without being offered.
     */
    data class Lifeline(val packages: Set<String>, val lockTaskOnly: Set<String>)

    /** The lifeline now; none on a phone this app does not own. */
    fun resolve(): Lifeline {
        if (!owner.isDeviceOwner()) return Lifeline(emptySet(), emptySet())
        /**
         * Either default may be missing; setOfNotNull drops it.
         */
        val defaults = setOfNotNull(
            context.getSystemService(TelecomManager::class.java)?.defaultDialerPackage,
            Telephony.Sms.getDefaultSmsPackage(context),
        )
        /**
         * The order runs kiosk packages, then defaults, then the dialer, SMS and contacts
         * candidates; the LinkedHashSet below keeps that order and drops repeats.
         */
        val offered = renewalScreen.kioskPackages + defaults + renewalScreen.dialer + renewalScreen.sms + renewalScreen.contacts
        /**
         * In-call packages are checked only for installation and go to lockTaskOnly.
         */
        return Lifeline(offered.filterTo(LinkedHashSet(), owner::isInstalled), renewalScreen.incall.filterTo(LinkedHashSet(), owner::isInstalled))
    }
}
