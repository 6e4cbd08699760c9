package com.obtalio.adults.modes

/** A run currently in progress, persisted via [ModeHistory]. [plannedEndMs], when set, caps
 *  the recorded end of the run when it closes. [name] is the custom mode's name. */
data class OpenRun(
    val kind: ModeKind,
    val key: String,
    val startMs: Long,
    val plannedEndMs: Long?,
    val name: String? = null,
)
