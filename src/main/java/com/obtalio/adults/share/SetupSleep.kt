/*
 * Maps a sleep setting to the JSON keys start_min and end_min, with an app list that defaults to
 * empty when missing.
 */
package com.obtalio.adults.share

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SetupSleep(
    @SerialName("start_min") val startMin: Int,
    @SerialName("end_min")   val endMin: Int,
    val apps: List<String> = emptyList()
)
