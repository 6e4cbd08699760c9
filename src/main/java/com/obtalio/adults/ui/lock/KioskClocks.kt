package com.obtalio.adults.ui.lock

import android.util.Log
import com.obtalio.core.data.locale.AppLocales
import com.obtalio.core.engine.time.TrueZones
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Date and clock text for the kiosk page, formatted in the active language and in the chosen time
 * zone's wall-clock reading of an instant. Formatting fails soft to an empty string.
 */
object KioskClocks {
    /** Long weekday, day and month, e.g. "Monday 31 March". */
    private const val DAY_PATTERN = "EEEE d MMMM"

    /** Time on the 12-hour cycle, e.g. "2:26 PM" — no seconds. */
    private const val CLOCK_PATTERN = "h:mm a"

    /** Arabic with Latin digits. */
    private const val ARABIC_LATIN_DIGITS = "ar-EG-u-nu-latn"

    /**
     * The locale [clock]/[day] format in: English when the active language is English, otherwise
     * Arabic words with Latin digits.
     */
    private val locale: Locale
        get() = if (AppLocales.active == "en") Locale.ENGLISH
        else Locale.forLanguageTag(ARABIC_LATIN_DIGITS)

    /** The time at [atMs] in [zoneId], e.g. "2:26 PM". */
    fun clock(atMs: Long, zoneId: String): String = format(CLOCK_PATTERN, atMs, zoneId)

    /** The date at [atMs] in [zoneId], e.g. "Monday 31 March". */
    fun day(atMs: Long, zoneId: String): String = format(DAY_PATTERN, atMs, zoneId)

    /**
     * Renders a formatter [pattern] ([CLOCK_PATTERN] or [DAY_PATTERN]) for the supplied instant, in the
     * chosen [zoneId]. Fails soft to empty: a missing date line is cosmetic, not something worth
     * crashing the kiosk over.
     */
    private fun format(pattern: String, atMs: Long, zoneId: String): String {
        return try {
            // The formatter is built on every call because locale reads the active language each
            // time, so a language switch shows up on the next render.
            val formatter = DateTimeFormatter.ofPattern(pattern, locale)
            // An Instant carries no zone, and the formatter needs one to produce the weekday, hour
            // and am/pm fields.
            formatter.withZone(zone(zoneId, atMs)).format(Instant.ofEpochMilli(atMs))
        } catch (e: Exception) {
            Log.w(TAG, "Could not format an instant with '$pattern'", e)
            ""
        }
    }

    /**
     * The zone to render [atMs]'s wall clock in, resolved through [TrueZones]; falls back to the
     * device's default zone if that fails.
     */
    private fun zone(zoneId: String, atMs: Long): ZoneId {
        return try {
            // The zone is resolved for the instant being rendered rather than once per zone id.
            TrueZones.resolve(zoneId, atMs)
        } catch (e: Exception) {
            ZoneId.systemDefault()
        }
    }

    private const val TAG = "AdultsKioskClock"

    /** One minute of seconds. */
    private const val MINUTE_SECONDS = 60

    /** One hour of seconds. */
    private const val HOUR_SECONDS = 60 * MINUTE_SECONDS

    /** One second of milliseconds. */
    private const val SECOND_MS = 1_000L

    /**
     * Zero-padded "HH:mm:ss" countdown to [endsAtMs], never negative; "00:00:00" without an end.
     * Formatted with [Locale.ROOT] so the digits stay ASCII.
     */
    fun countdown(endsAtMs: Long?, nowMs: Long): String {
        // Integer division truncates. With 3,725,999 ms remaining this gives 3725 s, shown as
        // 01:02:05. An end already passed gives 00:00:00.
        val totalSeconds = endsAtMs?.let { ((it - nowMs) / SECOND_MS).coerceAtLeast(0) } ?: 0L
        // Hours are not wrapped at 24, so 90,000 s shows as 25:00:00.
        val hours = totalSeconds / HOUR_SECONDS
        val minutes = (totalSeconds % HOUR_SECONDS) / MINUTE_SECONDS
        val seconds = totalSeconds % MINUTE_SECONDS
        return String.format(Locale.ROOT, "%02d:%02d:%02d", hours, minutes, seconds)
    }
}
