package com.obtalio.core.network.dto

import kotlinx.serialization.Serializable

/**
 * `PUT factors/{factor}` and `PUT network/{key}`: turn it on or off; a [mandatory] setting is held
 * for [termSeconds], or for good when [lifetime]. Both instants are the device's ISO-8601 time.
 */
@Serializable
data class FactorSetBody(
    val enabled: Boolean,
    val mandatory: Boolean,
    val termSeconds: Long? = null,
    val lifetime: Boolean? = null,
    val clientTimeMs: String,
    val authoredAtMs: String,
)

/** A security factor as the server holds it. */
@Serializable
data class FactorView(
    val factor: String,
    val enabled: Boolean,
    val mandatory: Boolean,
    val lifetime: Boolean,
    val lockedUntil: String? = null,
)

/** An internet-filter option: [kind] "content", "app", "search" or "parts". */
@Serializable
data class NetworkChoiceView(
    val key: String,
    val kind: String,
    val nameAr: String,
    val nameEn: String,
    val enabled: Boolean,
    val mandatory: Boolean,
    val lifetime: Boolean,
    val lockedUntil: String? = null,
)
