/*
 * On each enforcement tick, reads the engine snapshot into a mode observation and passes it with
 * the persisted open run to ModeRunTracker.step. It then saves the new open run, appends any
 * closed run to ModeHistory and plays the end chime when the step asks for it. Ticks are skipped
 * while teardown is in progress or before the snapshot has loaded.
 */
package com.obtalio.adults.modes

import android.content.Context
import android.util.Log
import com.obtalio.adults.sync.AdultsModes
import com.obtalio.core.engine.mode.Kiosk
import com.obtalio.core.engine.spi.EnforcementTick
import com.obtalio.core.engine.spi.EngineHooks

class ModeRunRecorder(private val context: Context) : EnforcementTick {

    override fun onTick(nowMs: Long) {
        try {
            if (EngineHooks.teardown.inProgress() || !EngineHooks.snapshotLoaded()) return
            val step = ModeRunTracker.step(ModeHistory.openRun(context), observe(nowMs), nowMs)
            // The open run is saved only when the step changed it, so an unchanged run causes no
            // write.
            if (step.open != ModeHistory.openRun(context)) {
                ModeHistory.saveOpenRun(context, step.open)
            }
            step.closed?.let { closed ->
                ModeHistory.append(context, closed, nowMs)
                if (step.chime) ModeEndChime.play(context, closed.kind, closed.name)
            }
        } catch (e: Exception) {
            // Best-effort: a failure in mode-history bookkeeping is logged and
            // swallowed, never propagated to the enforcement tick.
            Log.e(TAG, "mode history tick failed", e)
        }
    }

    private fun observe(nowMs: Long): ModeObservation {
        // When not enforcing, an all-null observation makes the tracker close any open run.
        if (!EngineHooks.enforcing()) return ModeObservation(null, null, null)
        val snap = EngineHooks.snapshot()
        val resolved = AdultsModes.resolve(snap, nowMs)
        val session = snap.session?.takeIf { it.isOpen(nowMs) }
        val name: String? = resolved.label ?: session?.modeName
        val kind = when (resolved.kiosk) {
            Kiosk.SLEEP -> ModeKind.SLEEP
            Kiosk.STRICT -> ModeKind.STRICT
            // A study kiosk that has a label or a session mode name counts as a custom mode.
            Kiosk.STUDY -> if (name == null) ModeKind.STUDY else ModeKind.CUSTOM
            else -> null
        } ?: return ModeObservation(null, null, null)
        // When runKey yields null, the key falls back to the open session's clientId.
        val key = AdultsModes.runKey(snap, nowMs, resolved) ?: session?.let { "s:${it.clientId}" }
        val customName = if (kind == ModeKind.CUSTOM) name else null
        return ModeObservation(kind, key, AdultsModes.endsAtMs(snap, nowMs), customName)
    }

    private companion object {
        const val TAG = "ModeRunRecorder"
    }
}
