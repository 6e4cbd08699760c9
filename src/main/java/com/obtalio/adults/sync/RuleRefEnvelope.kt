package com.obtalio.adults.sync

import kotlinx.serialization.Serializable

/** Identifies one rule by its [kind] and [id]. */
@Serializable
data class RuleRefEnvelope(
    val kind: String,
    val id: String,
)
