package com.obtalio.adults.sync

import com.obtalio.core.network.dto.StrictSessionStart
import com.obtalio.core.network.dto.StudySessionStart

import kotlinx.serialization.Serializable

/** Exactly one member is non-null, matching the session type. */
@Serializable
internal data class SessionStartEnvelope(
    val study: StudySessionStart? = null,
    val strict: StrictSessionStart? = null,
)
