package com.obtalio.adults.modes

/** A mode as observed: its kind, key, planned end and name. */
data class ModeObservation(
    val kind: ModeKind?,
    val key: String?,
    val plannedEndMs: Long?,
    val name: String? = null,
)
