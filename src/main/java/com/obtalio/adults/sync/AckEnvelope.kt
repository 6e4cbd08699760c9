/*
 * Serializable acknowledgement of a command: its id, a status and optional detail.
 */
package com.obtalio.adults.sync

import kotlinx.serialization.Serializable

/**
 * With detail defaulting to null, decoding accepts input that omits it.
 */
@Serializable
data class AckEnvelope(val commandId: String, val status: String, val detail: String? = null)
