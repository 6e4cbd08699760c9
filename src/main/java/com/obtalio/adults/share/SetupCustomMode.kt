/*
 * Holds one custom mode's settings as a serializable record; the three numeric fields use
 * snake_case serial names.
 */
package com.obtalio.adults.share

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only name, icon and duration_min are required when decoding; apps defaults to an empty list and
 * both window bounds default to null.
 */
@Serializable
data class SetupCustomMode(
    val name: String,
    val icon: String,
    @SerialName("duration_min") val durationMin: Int,
    val apps: List<String> = emptyList(),
    @SerialName("window_start_min") val windowStartMin: Int? = null,
    @SerialName("window_end_min") val windowEndMin: Int? = null,
)
