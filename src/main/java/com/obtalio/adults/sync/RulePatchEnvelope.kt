package com.obtalio.adults.sync

import com.obtalio.core.network.dto.RulePatch
import kotlinx.serialization.Serializable

/** A rule's changed fields, addressed by its [kind] and [id]. */
@Serializable
data class RulePatchEnvelope(
    val kind: String,
    val id: String,
    val patch: RulePatch,
)
