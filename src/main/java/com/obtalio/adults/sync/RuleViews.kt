package com.obtalio.adults.sync

import com.obtalio.core.data.db.entity.RuleEntity
import com.obtalio.core.network.Instants
import com.obtalio.core.network.dto.RuleView

/** Builds the on-device [RuleEntity] for a rule's wire [RuleView]. */
object RuleViews {

    private const val TARGET_SITE = "site"
    private const val KIND_LIMIT = "limit"

    /**
     * The entity for [view]. Its kind is `block_site` for a website; otherwise `limit_app` or
     * `block_app` by kind.
     */
    fun toEntity(view: RuleView, createdAtFallbackMs: Long): RuleEntity = RuleEntity(
        id = view.id,
        kind = when {
            // Checked before kind, so a website rule always becomes `block_site`, even when its
            // kind is `limit`.
            view.targetType == TARGET_SITE -> "block_site"
            // Any kind other than `limit`, including an unrecognised one, falls through to
            // `block_app`.
            view.kind == KIND_LIMIT -> "limit_app"
            else -> "block_app"
        },
        targetType = view.targetType,
        target = view.target,
        minutesPerDay = view.minutesPerDay,
        mandatory = view.mandatory,
        lifetime = view.lifetime,
        lockedUntilServer = Instants.toEpochMillis(view.lockedUntil),
        blockUntilServer = Instants.toEpochMillis(view.blockUntil),
        createdAt = Instants.toEpochMillisOr(view.createdAt, createdAtFallbackMs),
        syncState = "synced",
        windowStartMin = view.windowStartMin,
        windowEndMin = view.windowEndMin,
    )
}
