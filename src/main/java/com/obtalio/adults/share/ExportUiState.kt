package com.obtalio.adults.share

/** State of the export screen. */
data class ExportUiState(
    val loading: Boolean = true,
    val file: SetupFile? = null,
    // Everything starts ticked.
    val chosen: Set<SetupPart> = SetupPart.entries.toSet(),
) {
    /** How many items [part] holds in the loaded file, or zero when there is none yet. */
    fun count(part: SetupPart): Int = file?.count(part) ?: 0

    /** Whether there is anything to write at all. */
    val ready: Boolean
        get() = file != null && chosen.any { count(it) > 0 }
}
