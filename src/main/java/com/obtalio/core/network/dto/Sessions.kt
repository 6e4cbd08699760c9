package com.obtalio.core.network.dto

import kotlinx.serialization.Serializable

/**
 * `POST sessions` for a Study session, keyed by the device's [clientId]. [clientStartedAt] is when
 * it began and [clientClockAt] the device's clock when the body was built.
 */
@Serializable
data class StudySessionStart(
    val clientId: String,
    val durationSec: Int,
    val mandatory: Boolean,
    val allowedPackages: List<String>,
    val modeClientId: String? = null,
    val modeName: String? = null,
    val clientStartedAt: String,
    val clientClockAt: String,
)

/** `POST sessions` for a Strict session; the times as in [StudySessionStart]. */
@Serializable
data class StrictSessionStart(
    val clientId: String,
    val durationSec: Int,
    val clientStartedAt: String,
    val clientClockAt: String,
)

/** A session as the server holds it: [type] "study" or "strict". */
@Serializable
data class SessionView(
    val id: String,
    val clientId: String,
    val type: String,
    val mandatory: Boolean,
    val durationSec: Int,
    val allowedPackages: List<String>,
    val startedAt: String? = null,
    val endsAt: String? = null,
    val endedAt: String? = null,
    val endedReason: String? = null,
)
