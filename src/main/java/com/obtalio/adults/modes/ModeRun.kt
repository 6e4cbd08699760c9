package com.obtalio.adults.modes

/** One interval a mode was on. */
data class ModeRun(
    val kind: ModeKind,
    val startMs: Long,
    val endMs: Long,
    val name: String? = null,
) {
    /**
     * Truncates to whole minutes, so 150,000 ms gives 2. A negative span gives 0.
     */
    val minutes: Int get() = ((endMs - startMs).coerceAtLeast(0) / MS_PER_MINUTE).toInt()
}
