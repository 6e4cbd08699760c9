/*
 * Serializable request body holding only the ended session's server id.
 */
package com.obtalio.adults.sync

import kotlinx.serialization.Serializable

@Serializable
internal data class SessionEndEnvelope(val serverId: String)
