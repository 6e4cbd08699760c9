package com.obtalio.adults.ui.rules

import com.obtalio.adults.sync.RulePatchEnvelope
import com.obtalio.core.data.db.entity.RuleEntity
import com.obtalio.core.network.Instants
import com.obtalio.core.network.dto.AppRuleCreate
import com.obtalio.core.network.dto.RulePatch
import com.obtalio.core.network.dto.SiteRuleCreate

/**
 * Builds edits of existing rules. Every edit carries three branches over one snapshot ([RuleEdit]):
 * the optimistic row, the create fallback, and the patch for the stored rule's id.
 */
object RuleEdits {

    /**
     * Edits a block; null for a limit rule, or when neither the new term nor the stored rule is
     * mandatory or lifetime and the hours are unchanged.
     */
    fun block(
        stored: RuleEntity,
        term: BlockTerm,
        nowMs: Long,
        anchorElapsed: Long,
        anchorBoot: Int,
        hours: BlockHours? = BlockHours.of(stored),
        zoneId: String = "Africa/Cairo",
    ): RuleEdit? {
        // Limits go through limit() instead. Any other kind that isn't block_site is treated as an
        // app block.
        if (stored.kind == "limit_app") return null
        val isSite = stored.kind == "block_site"
        // This is compared against the effective hours. With the default hours argument, both come
        // from the same stored row.
        val storedHours = BlockHours.of(stored)
        // Sites are windowless: no hours ride onto them.
        val effectiveHours = if (isSite) null else hours?.takeIf { it.valid }
        // Hours that differ from the stored rule's are patched along with the term.
        val hoursChanged = !isSite && effectiveHours != storedHours
        // Only the stored rule's flags are checked here, so dropping the commitment from a
        // mandatory or lifetime rule still yields an edit.
        if (!term.mandatory && !stored.mandatory && !stored.lifetime && !hoursChanged) return null

        val commitSeconds = term.commitSeconds
        // End of a timed commitment, given the effective hours.
        val endsAt = commitSeconds?.let { WindowedTerm.endsAtMs(nowMs, it, effectiveHours, zoneId) }
        // This is in milliseconds and is stored in deadlineRemainingMs, as RuleCreates.blockApp
        // does.
        val interval = endsAt?.minus(nowMs)

        // copy keeps id, kind and target. Every commitment field is overwritten, so a term without
        // commitSeconds clears both ends and the anchors.
        val updated = stored.copy(
            mandatory = term.mandatory,
            lifetime = term.lifetime,
            lockedUntilServer = endsAt,
            blockUntilServer = endsAt,
            deadlineRemainingMs = interval,
            deadlineAnchorElapsed = commitSeconds?.let { anchorElapsed },
            deadlineAnchorBoot = commitSeconds?.let { anchorBoot },
            windowStartMin = effectiveHours?.startMin,
            windowEndMin = effectiveHours?.endMin,
        )

        // The fallback recreates the rule for stored.target with fresh nowMs timestamps rather
        // than referring to stored.id.
        val createBody = if (isSite) {
            RuleEdit.CreateBody.Site(
                SiteRuleCreate(
                    target = stored.target,
                    mandatory = term.mandatory,
                    commitSeconds = commitSeconds,
                    lifetime = term.wireLifetime,
                    createdAtUnix = Instants.format(nowMs),
                    effectiveAtUnix = Instants.format(nowMs),
                ),
            )
        } else {
            RuleEdit.CreateBody.App(
                AppRuleCreate(
                    kind = KIND_BLOCK,
                    target = stored.target,
                    mandatory = term.mandatory,
                    commitSeconds = commitSeconds,
                    lifetime = term.wireLifetime,
                    windowStartMin = effectiveHours?.startMin,
                    windowEndMin = effectiveHours?.endMin,
                    createdAtUnix = Instants.format(nowMs),
                    effectiveAtUnix = Instants.format(nowMs),
                ),
            )
        }

        // The window is patched only when the hours changed; null,null clears it.
        val patch = RulePatch(
            mandatory = term.mandatory,
            commitSeconds = commitSeconds,
            lifetime = term.wireLifetime,
        ).run {
            // For sites hoursChanged is already false, so a site patch never carries a window.
            if (hoursChanged && !isSite) window(effectiveHours?.startMin, effectiveHours?.endMin) else this
        }

        return RuleEdit(
            updated = updated,
            createKind = if (isSite) "create_site_rule" else "create_app_rule",
            createBody = createBody,
            patch = RulePatchEnvelope(
                kind = if (isSite) TARGET_SITE else TARGET_APP,
                id = stored.id,
                patch = patch,
            ),
        )
    }

    /** Edits a daily limit; null when [stored] isn't a limit rule. */
    fun limit(
        stored: RuleEntity,
        minutesPerDay: Int,
        mandatory: Boolean,
        lockDays: Int,
        nowMs: Long,
        anchorElapsed: Long,
        anchorBoot: Int,
    ): RuleEdit? {
        if (stored.kind != "limit_app") return null
        // This uses Long arithmetic, as in RuleCreates.limit. For example, 30 days gives 2_592_000
        // seconds.
        val commitSeconds = if (mandatory) lockDays * SECONDS_PER_DAY else null
        // A limit is never lifetime and has no block end. Its deadlineRemainingMs is in millis,
        // as on the create path, and the window minutes are left as stored.
        val updated = stored.copy(
            minutesPerDay = minutesPerDay,
            mandatory = mandatory,
            lifetime = false,
            lockedUntilServer = commitSeconds?.let { nowMs + it * MILLIS_PER_SECOND },
            blockUntilServer = null,
            deadlineRemainingMs = commitSeconds?.let { it * MILLIS_PER_SECOND },
            deadlineAnchorElapsed = commitSeconds?.let { anchorElapsed },
            deadlineAnchorBoot = commitSeconds?.let { anchorBoot },
        )
        // Unlike the block patch, the limit patch carries no lifetime or window fields.
        return RuleEdit(
            updated = updated,
            createKind = "create_app_rule",
            createBody = RuleEdit.CreateBody.App(
                AppRuleCreate(
                    kind = KIND_LIMIT,
                    target = stored.target,
                    appLimitMinutesPerDay = minutesPerDay,
                    mandatory = mandatory,
                    commitSeconds = commitSeconds,
                    createdAtUnix = Instants.format(nowMs),
                    effectiveAtUnix = Instants.format(nowMs),
                ),
            ),
            patch = RulePatchEnvelope(
                kind = TARGET_APP,
                id = stored.id,
                patch = RulePatch(
                    appLimitMinutesPerDay = minutesPerDay,
                    mandatory = mandatory,
                    commitSeconds = commitSeconds,
                ),
            ),
        )
    }

    /**
     * These must match the companion values in RuleCreates, since both feed the same DTOs.
     */
    private const val TARGET_APP = "app"
    private const val TARGET_SITE = "site"
    private const val KIND_BLOCK = "block"
    private const val KIND_LIMIT = "limit"
    private const val MILLIS_PER_SECOND = 1_000L
    private const val SECONDS_PER_DAY = 86_400L
}
