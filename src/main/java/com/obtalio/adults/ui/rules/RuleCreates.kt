package com.obtalio.adults.ui.rules

import com.obtalio.core.data.db.entity.RuleEntity
import com.obtalio.core.network.Instants
import com.obtalio.core.network.dto.AppRuleCreate
import com.obtalio.core.network.dto.SiteRuleCreate
import kotlinx.serialization.json.Json
import java.util.UUID

/**
 * Builds rules created offline — the optimistic row and the payload for its pending-mutation entry,
 * both from one set of terms ([RuleCreate]). The payload is the [AppRuleCreate]/[SiteRuleCreate] body.
 *
 * The caller supplies the clock: [nowMs] is epoch millis for both the payload's timestamps and the
 * optimistic row, and the anchor pair ([elapsedMs], [bootCount]) is stamped on rows that carry a
 * timed commitment.
 */
class RuleCreates(
    private val json: Json,
    private val nowMs: Long,
    private val elapsedMs: Long,
    private val bootCount: Int,
) {

    /** A daily usage cap; when [mandatory], it is locked for [lockDays] days from now. */
    fun limit(packageName: String, minutesPerDay: Int, mandatory: Boolean, lockDays: Int): RuleCreate {
        // lockDays is multiplied by a Long constant, so large day counts don't overflow Int. For
        // example, 7 days gives 604_800 seconds. When not mandatory the value is null, which
        // leaves every commitment field below null.
        val commitSeconds = if (mandatory) lockDays * SECONDS_PER_DAY else null
        val clientId = newClientId()
        // deadlineRemainingMs holds milliseconds. For 7 days it stores 604_800_000, and
        // lockedUntilServer is nowMs plus that same amount. The elapsed/boot anchor is stamped only when
        // there is a commitment.
        val entity = RuleEntity(
            id = clientId,
            kind = "limit_app",
            targetType = TARGET_APP,
            target = packageName,
            minutesPerDay = minutesPerDay,
            mandatory = mandatory,
            lockedUntilServer = commitSeconds?.let { nowMs + it * MILLIS_PER_SECOND },
            deadlineRemainingMs = commitSeconds?.let { it * MILLIS_PER_SECOND },
            deadlineAnchorElapsed = commitSeconds?.let { elapsedMs },
            deadlineAnchorBoot = commitSeconds?.let { bootCount },
            createdAt = nowMs,
        )
        // The payload carries the commitment in seconds rather than the computed end; createdAt
        // and effectiveAt are both nowMs.
        val payload = json.encodeToString(
            AppRuleCreate.serializer(),
            AppRuleCreate(
                kind = KIND_LIMIT,
                target = packageName,
                appLimitMinutesPerDay = minutesPerDay,
                mandatory = mandatory,
                commitSeconds = commitSeconds,
                createdAtUnix = Instants.format(nowMs),
                effectiveAtUnix = Instants.format(nowMs),
            ),
        )
        // Limits and app blocks share this mutation kind; the payload's kind field tells them
        // apart.
        return RuleCreate(entity, "create_app_rule", payload)
    }

    /**
     * [hours] apply only when valid; [zone] is used to place the end of a timed [term] within them.
     */
    fun blockApp(packageName: String, term: BlockTerm, hours: BlockHours?, zone: String): RuleCreate {
        val commitSeconds = term.commitSeconds
        // Invalid hours are dropped entirely, so neither the row nor the payload gets a window.
        val validHours = hours?.takeIf { it.valid }
        // End of a timed commitment, given the valid hours.
        val endsAt = commitSeconds?.let { WindowedTerm.endsAtMs(nowMs, it, validHours, zone) }
        val clientId = newClientId()
        // deadlineRemainingMs is the span from nowMs to endsAt in millis, so it matches both ends.
        // A term without commitSeconds leaves the end, span and anchors null.
        val entity = RuleEntity(
            id = clientId,
            kind = "block_app",
            targetType = TARGET_APP,
            target = packageName,
            mandatory = term.mandatory,
            lifetime = term.lifetime,
            lockedUntilServer = endsAt,
            blockUntilServer = endsAt,
            deadlineRemainingMs = endsAt?.let { it - nowMs },
            deadlineAnchorElapsed = commitSeconds?.let { elapsedMs },
            deadlineAnchorBoot = commitSeconds?.let { bootCount },
            createdAt = nowMs,
            windowStartMin = validHours?.startMin,
            windowEndMin = validHours?.endMin,
        )
        // The server gets the raw commitSeconds and hours, not endsAt.
        val payload = json.encodeToString(
            AppRuleCreate.serializer(),
            AppRuleCreate(
                kind = KIND_BLOCK,
                target = packageName,
                mandatory = term.mandatory,
                commitSeconds = commitSeconds,
                lifetime = term.wireLifetime,
                windowStartMin = validHours?.startMin,
                windowEndMin = validHours?.endMin,
                createdAtUnix = Instants.format(nowMs),
                effectiveAtUnix = Instants.format(nowMs),
            ),
        )
        return RuleCreate(entity, "create_app_rule", payload)
    }

    /** Site blocks are windowless: no hours are stored or sent. */
    fun blockSite(domain: String, term: BlockTerm): RuleCreate {
        val commitSeconds = term.commitSeconds
        val clientId = newClientId()
        // With no hours, both lockedUntilServer and blockUntilServer are nowMs plus commitSeconds in
        // millis.
        val entity = RuleEntity(
            id = clientId,
            kind = "block_site",
            targetType = TARGET_SITE,
            target = domain,
            mandatory = term.mandatory,
            lifetime = term.lifetime,
            lockedUntilServer = commitSeconds?.let { nowMs + it * MILLIS_PER_SECOND },
            blockUntilServer = commitSeconds?.let { nowMs + it * MILLIS_PER_SECOND },
            deadlineRemainingMs = commitSeconds?.let { it * MILLIS_PER_SECOND },
            deadlineAnchorElapsed = commitSeconds?.let { elapsedMs },
            deadlineAnchorBoot = commitSeconds?.let { bootCount },
            createdAt = nowMs,
        )
        val payload = json.encodeToString(
            SiteRuleCreate.serializer(),
            SiteRuleCreate(
                target = domain,
                mandatory = term.mandatory,
                commitSeconds = commitSeconds,
                lifetime = term.wireLifetime,
                createdAtUnix = Instants.format(nowMs),
                effectiveAtUnix = Instants.format(nowMs),
            ),
        )
        return RuleCreate(entity, "create_site_rule", payload)
    }

    /**
     * Every call draws a fresh random UUID; the "client:" prefix is part of the id stored on the
     * row.
     */
    private fun newClientId(): String = "client:${UUID.randomUUID()}"

    /**
     * These wire values are repeated in RuleEdits and must stay identical there.
     */
    private companion object {
        const val TARGET_APP = "app"
        const val TARGET_SITE = "site"

        const val KIND_BLOCK = "block"
        const val KIND_LIMIT = "limit"

        const val MILLIS_PER_SECOND = 1_000L
        const val SECONDS_PER_DAY = 86_400L
    }
}
