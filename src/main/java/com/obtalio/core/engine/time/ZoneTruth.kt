/*
 * Answers a zone's fixed offset at a moment: the current offset before validUntilMs, the next one
 * from that instant on, and none once the known offsets run out. With offset 7200, valid until
 * 1000 and next 10800, time 999 gives +02:00 and time 1000 gives +03:00.
 */
package com.obtalio.core.engine.time

import java.time.ZoneOffset

/**
 * A zone's UTC offset as the server serves it, for phones whose time-zone data is out of date.
 *
 * @property zone The zone id.
 * @property offsetSeconds The offset in force now.
 * @property validUntilMs When that offset stops applying, or null when no change is known.
 * @property nextOffsetSeconds The offset after [validUntilMs], when known.
 */
data class ZoneTruth(
    val zone: String,
    val offsetSeconds: Int,
    val validUntilMs: Long?,
    val nextOffsetSeconds: Int?,
) {
    /** The served offset at [atMs], or null past [validUntilMs] with no next offset. */
    fun offsetAt(atMs: Long): ZoneOffset? =
        if (validUntilMs == null || atMs < validUntilMs) ZoneOffset.ofTotalSeconds(offsetSeconds)
        else nextOffsetSeconds?.let { ZoneOffset.ofTotalSeconds(it) }

    companion object {
        /** One served zone offset. */
        fun served(zone: String, offsetSeconds: Int, validUntilMs: Long?, nextOffsetSeconds: Int?): ZoneTruth =
            ZoneTruth(zone, offsetSeconds, validUntilMs, nextOffsetSeconds)
    }
}
