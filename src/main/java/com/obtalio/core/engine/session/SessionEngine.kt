/*
 * Starts, ends and completes timed sessions under one mutex, so a start's checks and writes cannot
 * interleave with an end, a completion or a removal. Each public entry takes the lock and hands
 * off to a private step. Every path looks up the open row in SessionsRepository and judges its
 * time left through Deadlines, using a boot count read once per instance. A start writes a row and
 * a server body, then mirrors the session to SessionStore, and every way out closes the row and
 * clears the store.
 */
package com.obtalio.core.engine.session

import android.content.Context
import android.os.SystemClock
import com.obtalio.core.data.Deadlines
import com.obtalio.core.data.JsonPackages
import com.obtalio.core.data.db.entity.SessionEntity
import com.obtalio.core.data.prefs.DeviceProtectedPrefs
import com.obtalio.core.data.prefs.SessionStore
import com.obtalio.core.data.repo.ModeSettingsRepository
import com.obtalio.core.data.repo.SessionsRepository
import com.obtalio.core.engine.mode.Kiosk
import com.obtalio.core.engine.mode.ModeResolver
import com.obtalio.core.engine.model.SessionType
import com.obtalio.core.engine.spi.EnforcementTick
import com.obtalio.core.engine.spi.EngineHooks
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs Study and Strict sessions: starts them (or refuses), ends them on request, and completes
 * them when due through [completeIfDue], which EnforcementTicks calls on its tick. Each change is
 * written to the sessions table and mirrored into [SessionStore]; starts and ends are queued for
 * the server through the [EngineHooks.sessionWire].
 */
class SessionEngine(
    private val context: Context,
    private val sessions: SessionsRepository,
    private val modeSettings: ModeSettingsRepository,
    private val store: SessionStore,
) : EnforcementTick {
    /**
     * Guards start, end, completeIfDue and endForRemoval. A kotlinx Mutex is not reentrant, so
     * code already holding it must call the private helpers, never the public entries.
     */
    private val lock = Mutex()
    /**
     * Read on first use and then fixed for this instance. It is stamped as anchorBoot on new rows
     * and passed to Deadlines as the current boot count for every row.
     */
    private val bootCount by lazy { DeviceProtectedPrefs.bootCount(context) }

    /**
     * Starts a session of [type] for [durationSec] over [targetApps] (a Strict session allows no
     * app), from the custom mode [modeId] named [modeName] if any. Refused for a non-positive
     * duration, while protection is off or the lifecycle holds the phone, while a session runs,
     * and when a chosen app is blocked right now.
     */
    suspend fun start(
        type: SessionType,
        durationSec: Int,
        mandatory: Boolean,
        targetApps: Set<String>,
        modeId: String? = null,
        modeName: String? = null,
    ): SessionOutcome = lock.withLock { startLocked(type, durationSec, mandatory, targetApps, modeId, modeName) }

    /** Ends the running session early; refused without one, or when it is mandatory. */
    suspend fun end(): SessionOutcome = lock.withLock { endLocked() }

    private suspend fun startLocked(
        type: SessionType,
        durationSec: Int,
        mandatory: Boolean,
        targetApps: Set<String>,
        modeId: String?,
        modeName: String?,
    ): SessionOutcome {
        val now = EngineHooks.nowMs()
        // A Strict session allows no app, whatever the caller passed. Its stored list, its refusal
        // check and its wire body all use the empty set.
        val allowed = if (type == SessionType.STRICT) emptySet() else targetApps
        // Every check runs before any write, so a refusal leaves the table, the store and the wire
        // untouched.
        refusal(durationSec, allowed, now)?.let { return SessionOutcome.Refused(it) }

        val clientId = UUID.randomUUID().toString()
        // MILLIS_PER_SECOND is a Long, so the product is computed in Long arithmetic: 7200 s gives
        // 7_200_000 ms with no Int overflow.
        val durationMs = durationSec * MILLIS_PER_SECOND
        // The end time is taken on the engine clock: now 1_000_000 with 60 s gives endsAtServer
        // 1_060_000 and remainingMs 60_000, beside the elapsed-realtime and boot anchors.
        val row = SessionEntity(
            clientId = clientId,
            serverId = null,
            type = type.name.lowercase(),
            mandatory = mandatory,
            durationSec = durationSec,
            allowedPackages = JsonPackages.encode(allowed),
            startedAtServer = now,
            endsAtServer = now + durationMs,
            remainingMs = durationMs,
            anchorElapsed = SystemClock.elapsedRealtime(),
            anchorBoot = bootCount,
            tzAtStart = modeSettings.currentOrDefault().tz,
            modeClientId = modeId,
            modeName = modeName,
            syncState = SYNC_PENDING,
        )
        // This is null when no wire is set. The body carries both the engine-clock start and the
        // phone's own wall clock.
        val body = EngineHooks.sessionWire?.startBody(
            clientId, type, durationSec, mandatory, allowed, modeId, modeName, now, System.currentTimeMillis(),
        )
        // The row is written before the store, so if startLocal throws, no store entry is left for
        // a session that was never saved.
        sessions.startLocal(row, body, now)
        store.write(clientId, row.type, mandatory, durationMs, row.anchorElapsed, bootCount, now + durationMs)
        return SessionOutcome.Started
    }

    private suspend fun endLocked(): SessionOutcome {
        val now = EngineHooks.nowMs()
        // Only a session with time left counts. A row whose time is up but is not yet completed is
        // reported as NO_SESSION.
        val row = openAt(now) ?: return SessionOutcome.Refused(SessionRefusal.NO_SESSION)
        if (row.mandatory) return SessionOutcome.Refused(SessionRefusal.SESSION_MANDATORY)
        // A row without a serverId gets no end body, and null is handed to endLocal.
        val body = row.serverId?.let { EngineHooks.sessionWire?.endBody(it) }
        sessions.endLocal(row.clientId, now, REASON_EARLY, body, now)
        store.clear()
        return SessionOutcome.Ended
    }

    /** Completes the open session once its time is up. */
    suspend fun completeIfDue(nowMs: Long) = lock.withLock {
        // Unlike openAt, this reads the open row even after its time is up, since that is the row
        // to close.
        val row = sessions.openRow() ?: return@withLock
        // A row with any time left, even 1 ms, waits for a later tick.
        if (remainingMs(row, nowMs) > 0) return@withLock
        sessions.close(row.clientId, nowMs, REASON_COMPLETED)
        store.clear()
    }

    /** Nothing of its own: EnforcementTicks calls [completeIfDue] in its ordered steps, after its teardown check. */
    override fun onTick(nowMs: Long) = Unit

    /** Closes the open session, mandatory or not, for a protection removal. */
    internal suspend fun endForRemoval() = lock.withLock {
        // Closes any open row regardless of mandatory or time left, recording the removal reason.
        val row = sessions.openRow() ?: return@withLock
        sessions.close(row.clientId, EngineHooks.nowMs(), REASON_REMOVED)
        store.clear()
    }

    /**
     * The checks run in a fixed order, and the first that fails names the refusal. A zero
     * duration, for example, is reported as INVALID_DURATION even while protection is off.
     */
    private suspend fun refusal(durationSec: Int, allowed: Set<String>, now: Long): SessionRefusal? {
        if (durationSec <= 0) return SessionRefusal.INVALID_DURATION
        if (!EngineHooks.enforcing()) return SessionRefusal.PROTECTION_OFF
        val snapshot = EngineHooks.snapshot()
        if (ModeResolver.resolve(snapshot, now).kiosk == Kiosk.STATE) return SessionRefusal.STATE_KIOSK
        if (openAt(now) != null) return SessionRefusal.SESSION_RUNNING
        // A non-site rule blocking an allowed package right now refuses the start. For Strict, the
        // allowed set is empty, so this never fires.
        if (snapshot.rules.any { !it.isSite && it.target in allowed && it.isPlainBlock(now) }) return SessionRefusal.FLOOR_ITEM
        return null
    }

    /** The open session with time left at [now], if any. */
    private suspend fun openAt(now: Long): SessionEntity? = sessions.openRow()?.takeIf { remainingMs(it, now) > 0 }

    /**
     * Combines the row's stored remainder, elapsed anchor, boot anchor and deadline with this
     * instance's boot count and now.
     */
    private fun remainingMs(row: SessionEntity, now: Long): Long =
        Deadlines.remainingMs(row.remainingMs, row.anchorElapsed, row.anchorBoot, row.endsAtServer, bootCount, now)

    private companion object {
        const val MILLIS_PER_SECOND = 1_000L
        const val SYNC_PENDING = "pending"
        const val REASON_COMPLETED = "completed"
        const val REASON_EARLY = "ended_early"
        const val REASON_REMOVED = "protection_removed"
    }
}
