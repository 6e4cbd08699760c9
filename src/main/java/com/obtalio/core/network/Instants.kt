/*
 * Converts between epoch milliseconds and ISO-8601 text. Formatting always gives UTC with a Z,
 * while parsing demands an explicit offset and turns blank or malformed input into null or a
 * fallback.
 */
package com.obtalio.core.network

import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException

/** Instants on the wire: ISO-8601 strings such as `2025-01-31T22:00:00Z`. */
object Instants {

    /** [epochMillis] as an ISO-8601 instant in UTC. */
    fun format(epochMillis: Long): String = Instant.ofEpochMilli(epochMillis).toString()

    /** The epoch millis of an ISO-8601 date-time with an offset; null when absent or unreadable. */
    fun toEpochMillis(value: String?): Long? {
        if (value.isNullOrBlank()) return null
        return try {
            // A local date-time with no offset fails to parse here and yields null.
            OffsetDateTime.parse(value).toInstant().toEpochMilli()
        } catch (e: DateTimeParseException) {
            null
        }
    }

    /** [toEpochMillis], or [fallback] when that is null. */
    fun toEpochMillisOr(value: String?, fallback: Long): Long = toEpochMillis(value) ?: fallback
}
