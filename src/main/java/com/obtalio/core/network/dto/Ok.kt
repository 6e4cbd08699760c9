package com.obtalio.core.network.dto

import kotlinx.serialization.Serializable

/** The empty answer `{}` of a call whose success is all there is to say. */
@Serializable
data object Ok

/** The answer to a command ack. */
@Serializable
data class AckResponse(val acked: Boolean)
