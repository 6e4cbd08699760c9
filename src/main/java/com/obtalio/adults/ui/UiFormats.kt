package com.obtalio.adults.ui

import android.util.Log
import com.obtalio.core.data.locale.AppLocales
import com.obtalio.core.engine.time.TrueZones
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

/**
 * Single source of truth for how times, dates and numbers are written across the Adults UI.
 *
 * Instants arrive as epoch-millis and are rendered through [java.time.format.DateTimeFormatter].
 * The zone comes from the zone id passed in, resolved through [TrueZones]. The language is English
 * when the active app locale is "en", otherwise Arabic with Latin digits (see [locale]).
 */
object UiFormats {

    /** Tag for the logcat warnings below. */
    private const val TAG = "AdultsUiFormats"

    /**
     * The formatting locale: [Locale.ENGLISH] when the active app locale is "en", otherwise Arabic
     * with the `nu-latn` numbering extension, so digits stay Latin while weekday/month names and the
     * AM/PM marker are localised.
     */
    private val locale: Locale
        get() = if (AppLocales.active == "en") Locale.ENGLISH else Locale.forLanguageTag(ARABIC_LATIN_DIGITS)

    /**
     * A time of day, e.g. "7:30 PM" (en). The hour:minute is separated from the AM/PM marker by
     * U+00A0 so the clock never wraps mid-unit.
     */
    fun clock(atMs: Long, zoneId: String): String = format("h:mm\u00A0a", atMs, zoneId)

    /** A calendar date with the weekday, e.g. "Monday 6 July" (en). */
    fun date(atMs: Long, zoneId: String): String = format("EEEE d MMMM", atMs, zoneId)

    /** A calendar date without the weekday, e.g. "6 July" (en). */
    fun shortDate(atMs: Long, zoneId: String): String = format("d MMMM", atMs, zoneId)

    /** A date and time of day, e.g. "Monday 6 July 7:30 PM" (en). */
    fun dateTime(atMs: Long, zoneId: String): String = format("EEEE d MMMM h:mm\u00A0a", atMs, zoneId)

    /** A short day of the week, e.g. "Mon" (en). */
    fun dayName(atMs: Long, zoneId: String): String = format("EEE", atMs, zoneId)

    /**
     * A "yyyy-MM-dd" key for a calendar day in the given zone. Use this to compare or group days,
     * never the display strings.
     */
    fun dayKey(atMs: Long, zoneId: String): String = format("yyyy-MM-dd", atMs, zoneId)

    /**
     * A time of day from minutes since local midnight, e.g. "9:00 PM" (en). Values outside one day
     * wrap around.
     */
    fun minuteOfDay(minute: Int): String = try {
        // The double modulo keeps the value in 0..1439 for negative input too. For example, -30
        // gives ((-30 % 1440) + 1440) % 1440 = 1410, which is 11:30 PM, and 1500 gives 60, which
        // is 1:00 AM.
        val safe = ((minute % 1440) + 1440) % 1440
        val time = LocalTime.of(safe / 60, safe % 60)
        DateTimeFormatter.ofPattern("h:mm\u00A0a", locale).format(time)
    } catch (e: Exception) {
        // Callers get an empty string on failure, never an exception.
        Log.w(TAG, "Could not format minute-of-day $minute", e)
        ""
    }

    /** A duration in minutes as hours:minutes, e.g. "2:05"; negative values count as zero. */
    fun hoursMinutes(totalMinutes: Int): String {
        // Negative totals are clamped before splitting. For example, 125 gives h = 2 and m = 5,
        // shown as "2:05", and -10 gives "0:00".
        val h = totalMinutes.coerceAtLeast(0) / 60
        val m = totalMinutes.coerceAtLeast(0) % 60
        // Locale.ROOT keeps the digits Latin whatever the device default locale is.
        return String.format(Locale.ROOT, "%d:%02d", h, m)
    }

    /** A plain count. */
    fun number(value: Int): String = value.toString()

    /**
     * An amount in minor units written in major units with grouping, e.g. "9.50" or "1,200";
     * the fraction is left out when it is zero.
     */
    fun money(amountMinor: Long): String {
        // Integer division splits minor units, so 950 gives major 9 and minor 50 ("9.50"), and
        // 120000 gives major 1200 and minor 0 ("1,200").
        // A negative amount is split as its size, and its sign written once in front.
        val sign = if (amountMinor < 0) "-" else ""
        val major = abs(amountMinor) / 100
        val minor = (abs(amountMinor) % 100).toInt()
        return sign + if (minor == 0) String.format(Locale.ROOT, "%,d", major)
        else String.format(Locale.ROOT, "%,d.%02d", major, minor)
    }

    /**
     * The zone is resolved for the given instant, so the same id can map differently at different
     * times.
     */
    private fun zone(zoneId: String, atMs: Long): ZoneId = try {
        TrueZones.resolve(zoneId, atMs)
    } catch (e: Exception) {
        // Fall back to the system zone so formatting still works.
        ZoneId.systemDefault()
    }

    /**
     * The locale is read on every call, so a change of app language applies to the next format
     * without a restart. Any failure here yields an empty string.
     */
    private fun format(pattern: String, atMs: Long, zoneId: String): String = try {
        DateTimeFormatter.ofPattern(pattern, locale)
            .withZone(zone(zoneId, atMs))
            .format(Instant.ofEpochMilli(atMs))
    } catch (e: Exception) {
        Log.w(TAG, "Could not format an instant with '$pattern'", e)
        ""
    }

    /** Arabic with the `nu-latn` numbering extension, so digits stay Latin. */
    private const val ARABIC_LATIN_DIGITS = "ar-EG-u-nu-latn"
}
