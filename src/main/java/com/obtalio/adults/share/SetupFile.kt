package com.obtalio.adults.share

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An exported setup: the apps, sites, modes and factors it carries, tagged
 * with [FORMAT] and [VERSION].
 */
@Serializable
data class SetupFile(
    val format: String = FORMAT,
    val version: Int = VERSION,
    @SerialName("exported_at") val exportedAt: String? = null,
    val apps: List<SetupApp> = emptyList(),
    val sites: List<String> = emptyList(),
    val modes: SetupModes? = null,
    val factors: List<String> = emptyList(),
) {
    /**
     * Every SetupFile built without an explicit format or version carries these values, so a newly
     * created export is tagged with the current ones.
     */
    companion object {
        const val FORMAT = "obtalio-adults-setup"
        const val VERSION = 1
    }
}
