/*
 * Implements SessionWire by turning session start and end parameters into JSON strings, using the
 * injected Json instance. A start body puts either the study DTO or the strict DTO into
 * SessionStartEnvelope, chosen by the session type. An end body holds only the server id.
 */
package com.obtalio.adults.sync

import com.obtalio.core.engine.model.SessionType
import com.obtalio.core.engine.spi.SessionWire
import com.obtalio.core.network.Instants
import com.obtalio.core.network.dto.StrictSessionStart
import com.obtalio.core.network.dto.StudySessionStart

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.serialization.json.Json

/**
 * The app module's [SessionWire]: builds session start/end request bodies from the network DTOs via kotlinx-serialization
 * [Json].
 */
@Singleton
class SessionWireCodec @Inject constructor(private val json: Json) : SessionWire {

    override fun startBody(
        clientId: String, type: SessionType, durationSec: Int, mandatory: Boolean,
        allowedPackages: Set<String>, modeClientId: String?, modeName: String?,
        clientStartedAtMs: Long, deviceNowMs: Long,
    ): String {
        val startedAt = Instants.format(clientStartedAtMs)
        // The device's current time is sent as a separate field from the session's start time.
        val atClock = Instants.format(deviceNowMs)
        // The when must cover every SessionType because its value is assigned, so a new type needs
        // a branch here.
        val envelope = when (type) {
            SessionType.STUDY -> SessionStartEnvelope(
                study = StudySessionStart(
                    clientId = clientId,
                    durationSec = durationSec,
                    mandatory = mandatory,
                    allowedPackages = allowedPackages.toList(),
                    modeClientId = modeClientId,
                    modeName = modeName,
                    clientStartedAt = startedAt,
                    clientClockAt = atClock,
                ),
            )
            // Strict starts drop mandatory, allowedPackages and the mode fields, even when the
            // caller passes them.
            SessionType.STRICT -> SessionStartEnvelope(
                strict = StrictSessionStart(
                    clientId = clientId,
                    durationSec = durationSec,
                    clientStartedAt = startedAt,
                    clientClockAt = atClock,
                ),
            )
        }
        // The injected Json configuration decides whether the unset null member is written out.
        return json.encodeToString(SessionStartEnvelope.serializer(), envelope)
    }

    override fun endBody(serverId: String): String =
        json.encodeToString(SessionEndEnvelope.serializer(), SessionEndEnvelope(serverId))
}
