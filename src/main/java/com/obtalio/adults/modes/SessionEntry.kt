package com.obtalio.adults.modes

/** One focus session as shown in the history list — both completed sessions and the live one. */
data class SessionEntry(
    val kind: ModeKind,
    val name: String?,
    val startMs: Long,
    val endMs: Long,
    val end: SessionEnd,
) {
    /**
     * Whole minutes rounded down, with a negative span counted as zero; 119,999 ms gives 1.
     */
    val minutes: Int get() = ((endMs - startMs).coerceAtLeast(0L) / MS_PER_MINUTE).toInt()
}
