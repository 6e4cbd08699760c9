/*
 * Stores the served renewal options: one nullable string plus five package lists. JsonPackages
 * encodes each list to a string on write and decodes it back into a set on read, which also drops
 * duplicate entries.
 */
package com.obtalio.core.data.prefs

import android.content.Context
import com.obtalio.core.data.JsonPackages

/**
 * What the served renewal screen offers while the phone is held: the support line, the kiosk
 * packages, and the phone maker's dialer, SMS, contacts and in-call candidates. Device-protected,
 * so the lifeline is known before the first unlock.
 */
class RenewalScreenStore(context: Context) {

    private val prefs = DeviceProtectedPrefs.open(context, PREFS)

    /** The support WhatsApp number; null when none is served. */
    val supportWhatsapp: String? get() = prefs.getString(KEY_WHATSAPP, null)
    /**
     * Each package getter decodes its stored string afresh on every access.
     */
    val kioskPackages: Set<String> get() = packages(KEY_KIOSK)
    val dialer: Set<String> get() = packages(KEY_DIALER)
    val sms: Set<String> get() = packages(KEY_SMS)
    val contacts: Set<String> get() = packages(KEY_CONTACTS)
    val incall: Set<String> get() = packages(KEY_INCALL)

    fun write(
        whatsapp: String?,
        kioskPackages: List<String>,
        dialer: List<String>,
        sms: List<String>,
        contacts: List<String>,
        incall: List<String>,
    ) {
        // Every write replaces all six values together. A null whatsapp removes its key, while an
        // empty list is still encoded and stored rather than removed.
        prefs.edit()
            .putString(KEY_WHATSAPP, whatsapp)
            .putString(KEY_KIOSK, JsonPackages.encode(kioskPackages))
            .putString(KEY_DIALER, JsonPackages.encode(dialer))
            .putString(KEY_SMS, JsonPackages.encode(sms))
            .putString(KEY_CONTACTS, JsonPackages.encode(contacts))
            .putString(KEY_INCALL, JsonPackages.encode(incall))
            .apply()
    }

    /**
     * A missing key falls back to the text of an empty JSON array, so reads before any write go
     * through the same decode path.
     */
    private fun packages(key: String): Set<String> = JsonPackages.decode(prefs.getString(key, null) ?: "[]")

    private companion object {
        const val PREFS = "obtalio_renewal_screen"
        const val KEY_WHATSAPP = "support_whatsapp"
        const val KEY_KIOSK = "kiosk_packages"
        const val KEY_DIALER = "dialer"
        const val KEY_SMS = "sms"
        const val KEY_CONTACTS = "contacts"
        const val KEY_INCALL = "incall"
    }
}
