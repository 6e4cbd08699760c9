package com.obtalio.adults.modes

/** Result of [ModeRunTracker.step]: the updated open run, a newly closed run to record, and
 *  whether its end should chime (it closed recently enough to be the live moment). */
data class ModeStep(
    val open: OpenRun?,
    val closed: ModeRun?,
    val chime: Boolean,
)
