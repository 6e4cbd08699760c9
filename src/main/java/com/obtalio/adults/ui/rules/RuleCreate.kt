package com.obtalio.adults.ui.rules

import com.obtalio.core.data.db.entity.RuleEntity

/**
 * A rule created offline: the optimistic row and the serialized payload of its create mutation
 * ([mutationKind]), produced together by [RuleCreates].
 */
data class RuleCreate(
    val entity: RuleEntity,
    val mutationKind: String,
    val payload: String,
)
