package com.obtalio.adults.modes

import kotlin.math.min

/**
 * Pure tracker for mode-run history. Derives edge-detected runs from observed
 * "is a mode active?" ticks, with no Android dependencies; [ModeRunRecorder] drives it off
 * the enforcement periodic tick and persists via [ModeHistory].
 */
object ModeRunTracker {

    const val CHIME_WINDOW_MS = 15_000L

    fun step(open: OpenRun?, seen: ModeObservation, nowMs: Long): ModeStep {
        // Same kind and key means the run continues; nothing is closed or reopened.
        if (open != null && seen.kind == open.kind && seen.key == open.key) {
            return ModeStep(open, null, false)
        }
        val closed = open?.let { close(it, nowMs) }
        val opened =
            if (seen.kind != null && seen.key != null) {
                OpenRun(seen.kind, seen.key, nowMs, seen.plannedEndMs, seen.name)
            } else {
                null
            }
        // Chime only if the run ended within 15 s of now; a run capped at a planned end 20 s
        // earlier stays silent.
        val chime = closed != null && nowMs - closed.endMs <= CHIME_WINDOW_MS
        return ModeStep(opened, closed, chime)
    }

    private fun close(run: OpenRun, nowMs: Long): ModeRun? {
        // The end is capped at the planned end; runs with no positive length are dropped.
        val end = run.plannedEndMs?.let { min(it, nowMs) } ?: nowMs
        return if (end > run.startMs) ModeRun(run.kind, run.startMs, end, run.name) else null
    }
}
