/*
 * Maps a study setting to the JSON key duration_min, with an app list that defaults to empty when
 * missing.
 */
package com.obtalio.adults.share

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SetupStudy(
    @SerialName("duration_min") val durationMin: Int,
    val apps: List<String> = emptyList()
)
