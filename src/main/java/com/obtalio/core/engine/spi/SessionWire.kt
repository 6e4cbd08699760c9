package com.obtalio.core.engine.spi

import com.obtalio.core.engine.model.SessionType

/** Encodes the session requests the engine queues for the server. */
interface SessionWire {
    /** The body that starts the session [clientId]. */
    fun startBody(
        clientId: String, type: SessionType, durationSec: Int, mandatory: Boolean,
        allowedPackages: Set<String>, modeClientId: String?, modeName: String?,
        clientStartedAtMs: Long, deviceNowMs: Long,
    ): String

    /** The body that ends the server's session [serverId]. */
    fun endBody(serverId: String): String
}
