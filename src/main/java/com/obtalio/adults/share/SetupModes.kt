/*
 * Holds the optional study, sleep and custom modes of a setup file.
 */
package com.obtalio.adults.share

import kotlinx.serialization.Serializable

@Serializable
data class SetupModes(
    val study: SetupStudy? = null,
    val sleep: SetupSleep? = null,
    val custom: List<SetupCustomMode> = emptyList(),
)
