package com.obtalio.adults.share

/** The outcome of an import. */
data class ImportResult(
    /** How many items were written for each part. */
    val written: Map<SetupPart, Int>,
) {
    /**
     * Zero when the map is empty or nothing was written.
     */
    val total: Int get() = written.values.sum()
}
