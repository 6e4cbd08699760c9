package com.obtalio.adults.share

data class ImportUiState(
    val file: SetupFile? = null,
    /** How many entries were dropped while reading [file]. */
    val dropped: Int = 0,
    /** Why the file could not be read, if it could not. */
    val error: SetupFileError? = null,
    /** The setup currently in place, to plan the import against. */
    val current: SetupCurrent? = null,
    val chosen: Set<SetupPart> = SetupPart.entries.toSet(),
    val busy: Boolean = false,
    /** The time zone id. */
    val zone: String = "Africa/Cairo",
) {
    /**
     * Null until both file and current are loaded; covers only chosen parts.
     */
    val plan: SetupPlan?
        get() = file?.let { f -> current?.let { SetupPlan.of(f, it, chosen) } }

    /**
     * Like plan, but every part counts as ticked, whatever chosen holds.
     */
    val offer: SetupPlan?
        get() = file?.let { f -> current?.let { SetupPlan.of(f, it, SetupPart.entries.toSet()) } }
}
