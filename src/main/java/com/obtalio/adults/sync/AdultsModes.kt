package com.obtalio.adults.sync

import com.obtalio.core.engine.mode.Kiosk
import com.obtalio.core.engine.mode.ModeResolver
import com.obtalio.core.engine.mode.Resolved
import com.obtalio.core.engine.mode.SleepWindow
import com.obtalio.core.engine.mode.WeeklyWindow
import com.obtalio.core.engine.model.EnforcementSnapshot
import com.obtalio.core.engine.model.SessionType
import com.obtalio.core.engine.spi.ModeSource

/**
 * The adults mode source. Resolves the kiosk mode from the open custom weekly
 * windows, a running session and the sleep window, then drops the apps that
 * were narrowed away for the current run.
 */
object AdultsModes : ModeSource {
    override fun resolve(snapshot: EnforcementSnapshot, nowMs: Long): Resolved {
        val resolved = resolveMode(snapshot, nowMs)
        val key = runKey(snapshot, nowMs, resolved)
        // Narrowing applies only inside a study or sleep run, where runKey gives an identity.
        if (key != null) {
            val removed = RunNarrowing.removedFor(key)
            val allowed = resolved.allowed
            // A null allow-list is returned unchanged; only a concrete set is narrowed.
            if (removed.isNotEmpty() && allowed != null) {
                return resolved.copy(allowed = allowed - removed)
            }
        }
        return resolved
    }

    /**
     * Identity of the run this cycle resolves to, or null outside a study or
     * sleep run. Session runs key on their clientId, other runs on kiosk, label
     * and end time — so a new run is a new identity and stale narrowing cannot
     * carry over.
     */
    fun runKey(
        snapshot: EnforcementSnapshot,
        nowMs: Long,
        resolved: Resolved = resolveMode(snapshot, nowMs),
    ): String? {
        if (resolved.kiosk != Kiosk.STUDY &&
            resolved.kiosk != Kiosk.SLEEP
        ) return null
        val free = withoutState(snapshot)
        // An open session takes precedence over the window key, so narrowing follows the session
        // even if a window is also running.
        free.session?.takeIf { it.isOpen(nowMs) }?.let { return "s:" + it.clientId }
        // A missing label becomes empty, giving keys like "w:SLEEP::1700000000000", so a new end
        // time starts fresh narrowing.
        endsAtMs(snapshot, nowMs)?.let { return "w:${resolved.kiosk.name}:${resolved.label ?: ""}:$it" }
        return null
    }

    private fun resolveMode(snapshot: EnforcementSnapshot, nowMs: Long): Resolved =
        withoutState(snapshot).let { free ->
            val custom = free.modeSettings.customWindows
            // With no custom windows, or none open now, the plain resolver decides the mode
            // unchanged.
            if (custom.isEmpty()) ModeResolver.resolve(free, nowMs)
            else {
                val tz = free.modeSettings.timeZoneId
                val open = custom.filter { it.isOpen(nowMs, tz) }
                // open is non-empty past this check, which the reduce below needs because it
                // throws on an empty list.
                if (open.isEmpty()) ModeResolver.resolve(free, nowMs)
                else {
                    // Intersected, never unioned: a clashing timeframe can
                    // only ever narrow what stays reachable, never widen it.
                    val allowed = open.map { it.apps }.reduce { a, b -> a intersect b }
                    val sess = free.session?.takeIf { it.isOpen(nowMs) }
                    when {
                        // A running session outranks the sleep window, and a strict session allows
                        // nothing at all.
                        sess != null -> when (sess.type) {
                            SessionType.STRICT -> Resolved(Kiosk.STRICT, emptySet(), null)
                            SessionType.STUDY -> Resolved(
                                Kiosk.STUDY,
                                sess.allowedPackages intersect allowed,
                                null,
                            )
                        }
                        // Sleep apps are still cut down to what every open window allows.
                        SleepWindow.isOpen(
                            free.modeSettings.sleepEnabled,
                            free.modeSettings.sleepStartMin,
                            free.modeSettings.sleepEndMin,
                            nowMs,
                            free.modeSettings.sleepZoneId,
                        ) -> Resolved(
                            Kiosk.SLEEP,
                            free.modeSettings.sleepApps intersect allowed,
                            null,
                        )
                        else -> Resolved(
                            Kiosk.STUDY,
                            allowed,
                            null,
                            WeeklyWindow.running(open, nowMs, tz)?.name,
                        )
                    }
                }
            }
        }

    fun endsAtMs(snapshot: EnforcementSnapshot, nowMs: Long): Long? =
        ModeResolver.endsAtMs(withoutState(snapshot), nowMs)

    private fun withoutState(s: EnforcementSnapshot): EnforcementSnapshot =
        // The lifecycle state is dropped so it never takes part in planning the mode.
        if (s.lifecycle.state == null) s
        else s.copy(lifecycle = s.lifecycle.copy(state = null))
}
