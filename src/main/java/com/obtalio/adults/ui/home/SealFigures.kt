/*
 * Pure functions over epoch milliseconds. daysLeft and periodFraction use plain millisecond
 * arithmetic, while daysProtected counts calendar dates in the given zone, and each returns null
 * when its figure can't be formed.
 */
package com.obtalio.adults.ui.home

import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * The figures of the protection seal, shared by Home and Account: days left, how far the paid
 * period has run, and days protected so far.
 */
object SealFigures {

    /**
     * The floorDiv in daysLeft rounds toward minus infinity. Half a day past expiry gives
     * floorDiv(43,199,999, DAY_MS) = 0, and a day and a half past gives -1, where plain division
     * would give 0.
     */
    private const val DAY_MS = 86_400_000L

    /**
     * Whole days to [expiresAt], rounded up, so a part day counts as a day; at or below zero once
     * it has passed. Without [expiresAt], the served whole-day [daysLeft].
     */
    fun daysLeft(expiresAt: Long?, daysLeft: Int?, now: Long): Int? =
        expiresAt?.let { Math.floorDiv(it - now + DAY_MS - 1, DAY_MS).toInt() } ?: daysLeft

    /**
     * The share of the period from [issuedAt] to [expiresAt] that has passed at [now], in 0..1.
     * A lifetime plan reads as a full period; an unknown or empty period gives null.
     */
    fun periodFraction(issuedAt: Long?, expiresAt: Long?, now: Long, lifetime: Boolean): Float? {
        if (lifetime) return 1f
        if (issuedAt == null || expiresAt == null || expiresAt <= issuedAt) return null
        // Issued on day 0, expiring on day 30, with now at day 15, gives 0.5. A now before
        // issuedAt or after expiresAt is clamped to 0 or 1.
        return ((now - issuedAt).toFloat() / (expiresAt - issuedAt)).coerceIn(0f, 1f)
    }

    /** Calendar days in [zone] from [sinceAt] to [now]; null while [sinceAt] is unknown. */
    fun daysProtected(sinceAt: Long?, now: Long, zone: String): Int? {
        if (sinceAt == null) return null
        val id = ZoneId.of(zone)
        val since = Instant.ofEpochMilli(sinceAt).atZone(id).toLocalDate()
        val today = Instant.ofEpochMilli(now).atZone(id).toLocalDate()
        // Counts dates, not 24 h spans: 23:00 to 01:00 the next day counts as 1. A sinceAt later
        // than now gives 0.
        return ChronoUnit.DAYS.between(since, today).toInt().coerceAtLeast(0)
    }
}
