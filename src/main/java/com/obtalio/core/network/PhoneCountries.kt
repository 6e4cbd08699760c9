/*
 * Normalises typed phone numbers to E.164 against a fixed country table, parsed once from a
 * compact string. It also picks the picker's default country from the SIM, the network or the
 * locale. toE164 strips separators and decides between international and national form. It
 * prepends the calling code only for the national form, then checks the digits and the total
 * length.
 */
package com.obtalio.core.network

import android.content.Context
import android.telephony.TelephonyManager
import java.util.Locale

/** The countries the phone field offers, and the E.164 form of a number typed for one of them. */
object PhoneCountries {

    /** A country of the picker: its ISO 3166 code and its calling code with the plus, e.g. "+20". */
    data class PhoneCountry(val iso: String, val dialCode: String)

    private const val FALLBACK = "EG"

    /** National numbers have 6 to 12 digits; E.164 allows at most 15 in all. */
    private val NATIONAL_DIGITS = 6..12
    private const val MAX_E164_DIGITS = 15
    private const val MIN_E164_DIGITS = 8

    /**
     * Each entry is an ISO code and a calling code separated by a space. US and CA share 1, so
     * lookups go by ISO code, never by calling code.
     */
    private val COUNTRIES: List<PhoneCountry> =
        ("EG 20,SA 966,AE 971,KW 965,QA 974,BH 973,OM 968,JO 962,LB 961,PS 970,IQ 964,SY 963," +
            "YE 967,SD 249,LY 218,TN 216,DZ 213,MA 212,MR 222,SO 252,DJ 253,KM 269,TR 90," +
            "GB 44,DE 49,FR 33,IT 39,NL 31,SE 46,US 1,CA 1,AU 61,MY 60,ID 62,PK 92,IN 91")
            .split(',')
            .map { entry -> entry.split(' ').let { PhoneCountry(it[0], "+" + it[1]) } }

    /** Every country of the picker, in its order. */
    fun all(): List<PhoneCountry> = COUNTRIES

    /** The SIM's or network's country when the picker has it, else the locale's, else Egypt. */
    fun defaultRegion(context: Context): String {
        val telephony = context.getSystemService(TelephonyManager::class.java)
        // Candidates are tried in order, and an empty or unlisted one is skipped. Without a
        // telephony service, both phone sources are empty.
        return listOf(telephony?.simCountryIso, telephony?.networkCountryIso, Locale.getDefault().country)
            .map { it.orEmpty().uppercase(Locale.ROOT) }
            .firstOrNull { iso -> COUNTRIES.any { it.iso == iso } } ?: FALLBACK
    }

    /**
     * [raw] as `+<digits>`, or null when it is not a number's shape. Spaces, dashes, dots and
     * brackets are dropped; a number starting with `+` or `00` is taken as international, any other
     * loses one leading trunk `0` and gets the calling code of [iso].
     */
    fun toE164(raw: String, iso: String): String? {
        val compact = raw.filterNot { it.isWhitespace() || it in "-.()" }
        val international = when {
            // The plus and 00 forms skip the national length check and the country table. Only the
            // digit and total-length checks below limit them.
            compact.startsWith("+") -> compact.drop(1)
            compact.startsWith("00") -> compact.drop(2)
            else -> null
        }
        val digits = if (international != null) {
            international
        } else {
            // Only one trunk zero is removed. "0100 123 4567" for EG becomes 1001234567, ten
            // digits, and then +201001234567, twelve digits.
            val national = compact.removePrefix("0")
            if (national.length !in NATIONAL_DIGITS) return null
            // An unlisted iso rejects a national number, while an international number never
            // consults it.
            val country = COUNTRIES.firstOrNull { it.iso == iso.uppercase(Locale.ROOT) } ?: return null
            country.dialCode.drop(1) + national
        }
        // Any leftover non-digit, such as a letter or a second plus, rejects the number. So does a
        // leading 0: "+0..." and "000..." both fail here.
        if (digits.isEmpty() || !digits.all { it in '0'..'9' } || digits.first() == '0') return null
        return if (digits.length in MIN_E164_DIGITS..MAX_E164_DIGITS) "+$digits" else null
    }
}
