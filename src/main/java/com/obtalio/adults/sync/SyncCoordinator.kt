/*
 * Two coroutines on one IO scope drive the work: one loop runs a full pass and then waits, and
 * another sends only the outbox. Both take the same mutex, so the outbox never goes out in the
 * middle of a pass. A pass lists the apps first and hands that list to serverPass, where reachOf
 * turns each call's ApiResult into a Reach that either lets the pass go on or ends it. The outcome
 * joins whether the listing worked with how the server was. The policy ETag lives in TokenStore,
 * while the last accepted app list is held only in memory.
 */
package com.obtalio.adults.sync

import android.util.Log
import com.obtalio.adults.network.AdultsApi
import com.obtalio.core.data.TokenStore
import com.obtalio.core.data.db.entity.InstalledAppEntity
import com.obtalio.core.data.prefs.LifecycleStore
import com.obtalio.core.data.repo.EventsRepository
import com.obtalio.core.data.repo.InstalledAppsRepository
import com.obtalio.core.data.repo.ModeSettingsRepository
import com.obtalio.core.data.repo.UsageRepository
import com.obtalio.core.engine.limit.UsageLedger
import com.obtalio.core.engine.policy.DeviceOwnerManager
import com.obtalio.core.engine.spi.EngineHooks
import com.obtalio.core.network.ApiCall
import com.obtalio.core.network.ApiResult
import com.obtalio.core.network.Instants
import com.obtalio.core.network.dto.AdultPolicyDto
import com.obtalio.core.network.dto.AppReport
import com.obtalio.core.network.dto.EventsBody
import com.obtalio.core.network.dto.UsageReport
import com.obtalio.core.network.interceptor.RevokedTokenHandler
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps this phone in step with the server, one pass at a time.
 *
 * A pass lists the installed apps, then checks in when the device holds no token, sends the
 * outbox, mirrors the policy (with its ETag and the phone's zone), runs the server's commands,
 * uploads events, usage and the app list, and refreshes store info. It stops at the first call
 * that gets no answer or a refusal, and a device whose token was revoked does not ask the server
 * at all. Passes run one after another: every [PASS_INTERVAL_MS] once [start]ed, and at once when
 * asked ([requestImmediateSync], [onDrawerChanged], [refreshNow]); the outbox alone goes out more
 * often.
 */
@Singleton
class SyncCoordinator @Inject constructor(
    private val api: AdultsApi,
    private val tokens: TokenStore,
    private val checkin: CheckinBootstrap,
    private val policyMirror: PolicyMirror,
    private val drainer: MutationDrainer,
    private val commandExecutor: CommandExecutor,
    private val events: EventsRepository,
    private val usage: UsageRepository,
    private val installedApps: InstalledAppsRepository,
    private val scanner: InstalledAppsScanner,
    private val modeSettings: ModeSettingsRepository,
    private val revokedTokenHandler: RevokedTokenHandler,
    @Suppress("UNUSED_PARAMETER") lifecycleStore: LifecycleStore,
    private val deviceOwnerManager: DeviceOwnerManager,
    private val storeInfoFetcher: StoreInfoFetcher,
) {
    /** SupervisorJob keeps one failed pass from cancelling the periodic loop. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Passes never overlap; one asked for while another runs follows it. */
    private val passes = Mutex()

    /** The app list the server last took; an unchanged list is not sent again. */
    @Volatile private var reportedApps: List<AppReport>? = null

    /**
     * Runs a pass now and then every [PASS_INTERVAL_MS]. Between passes the outbox is sent every
     * [DRAIN_INTERVAL_MS], so a local change reaches the server within the wait its screens allow
     * (the profile screen waits 15 s for the outbox to empty).
     */
    fun start() {
        // The pass runs before the first delay, so start syncs at once. pass catches what scanning
        // and the server part throw, which keeps this loop alive.
        scope.launch {
            while (isActive) {
                pass()
                delay(PASS_INTERVAL_MS)
            }
        }
        // The delay comes first. Each drain waits behind any pass holding the lock, and at 5 s
        // against 15 min up to 180 drains fit between two passes.
        scope.launch {
            while (isActive) {
                delay(DRAIN_INTERVAL_MS)
                drainNow()
            }
        }
    }

    /** Sends the outbox when the device holds a token that wasn't revoked. */
    private suspend fun drainNow() = passes.withLock {
        try {
            // An exception is logged, not thrown, since one escaping would end this loop for good.
            // Without a token, or with a revoked one, nothing is sent.
            if (!revokedTokenHandler.revoked && tokens.currentToken() != null) drainer.drain()
        } catch (e: Exception) {
            Log.e(TAG, "Could not send the outbox", e)
        }
    }

    /** Runs a pass as soon as the one under way, if any, is done; returns at once. */
    fun requestImmediateSync() {
        // The caller does not suspend. Each request made during a pass queues on the mutex and
        // runs its own pass afterwards, one by one.
        scope.launch { pass() }
    }

    /** An app came or went: the next pass lists and reports the apps anew. */
    fun onDrawerChanged() = requestImmediateSync()

    /** Runs a pass and tells how it went. */
    suspend fun refreshNow(): RefreshOutcome = pass()

    /**
     * A failed listing does not stop the server part: scan is then null, which only skips the app
     * report, and the outcome records that the listing failed. server is null when the token was
     * revoked.
     */
    private suspend fun pass(): RefreshOutcome = passes.withLock {
        val scan = try {
            scanApps()
        } catch (e: Exception) {
            Log.e(TAG, "Could not list the installed apps", e)
            null
        }
        val server = try {
            serverPass(scan)
        } catch (e: Exception) {
            Log.e(TAG, "The sync pass failed", e)
            Reach.FAILED
        }
        RefreshOutcome.of(listed = scan != null, server = server)
    }

    /** Lists the apps on this phone and keeps them as the local app list. */
    private suspend fun scanApps(): List<InstalledAppEntity> {
        val scan = scanner.scan(EngineHooks.snapshot().hidden, EngineHooks.nowMs())
        installedApps.replaceAll(scan)
        return scan
    }

    /** The server's part of a pass; null when the server is not asked (a revoked token). */
    private suspend fun serverPass(scan: List<InstalledAppEntity>?): Reach? {
        // A revoked token ends the pass before any call, check-in included.
        if (revokedTokenHandler.revoked) return null
        if (tokens.currentToken() == null) {
            // Check-in runs only without a token. Any Reach other than OK ends the pass with that
            // Reach.
            checkin.checkIn().takeIf { it != Reach.OK }?.let { return it }
        }
        // A row the server could not take stays queued; the calls below tell how the server is.
        drainer.drain()
        reachOf(mirrorPolicy())?.let { return it }

        val commands = ApiCall.execute { api.commands() }
        reachOf(commands)?.let { return it }
        // Getting here means reachOf let the commands result through, and for a call result that
        // means Success, so the cast holds.
        val listed = (commands as ApiResult.Success).value
        var resync = false
        // Every command runs even after one asks for a resync. A single true is enough to read the
        // policy again once, after the loop.
        for (command in listed) {
            if (commandExecutor.execute(command)) resync = true
        }
        if (resync) {
            // Without the ETag the server sends the whole policy again.
            tokens.setPolicyEtag(null)
            reachOf(mirrorPolicy())?.let { return it }
        }
        // The acks the commands queued go out in this pass.
        if (listed.isNotEmpty()) drainer.drain()

        // Events, usage and apps go in this order, and the first refusal or offline answer stops
        // the rest. A step with nothing to send returns null and lets the pass go on.
        reachOf(uploadEvents())?.let { return it }
        reachOf(uploadUsage())?.let { return it }
        if (scan != null) reachOf(reportApps(scan))?.let { return it }
        // Store info is refreshed only when every earlier step got through or had nothing to send.
        storeInfoFetcher.refreshIfDue()
        return Reach.OK
    }

    /**
     * Reads the policy with the stored ETag and the phone's zone, and mirrors it; a 304 leaves the
     * mirrored one. The new ETag is kept only once the policy is mirrored.
     */
    private suspend fun mirrorPolicy(): ApiResult<AdultPolicyDto?> {
        var etag: String? = null
        val result = ApiCall.execute<AdultPolicyDto?> {
            api.policy(tokens.policyEtag, deviceOwnerManager.reportedZoneId()).also { etag = it.headers()["ETag"] }
        }
        (result as? ApiResult.Success)?.value?.let { policy ->
            policyMirror.apply(policy)
            // Stored only once apply returns, so a policy that fails to mirror is read again next
            // pass. A response without the header stores null, and the next read then sends no
            // ETag.
            tokens.setPolicyEtag(etag)
        }
        return result
    }

    /** Sends the oldest waiting events and drops them once the server has them; null when none wait. */
    private suspend fun uploadEvents(): ApiResult<*>? {
        // At most 200 of the oldest events go per pass: with 250 waiting, 200 are sent now and the
        // other 50 in the next pass.
        val pending = events.pending(EVENTS_PER_PASS)
        if (pending.isEmpty()) return null
        val body = EventsBody(pending.map { EventsBody.Event(it.type, Instants.format(it.at), it.detail) })
        return ApiCall.execute { api.events(body) }.also {
            // Removal runs through the seq of the last event sent. A failed call removes nothing,
            // so the same events go again next pass.
            if (it is ApiResult.Success) events.removeThrough(pending.last().seq)
        }
    }

    /** Records today's use from the usage ledger, then sends every row not yet reported. */
    private suspend fun uploadUsage(): ApiResult<*>? {
        val now = EngineHooks.nowMs()
        val tz = modeSettings.currentOrDefault().tz
        // Today's totals are stored before the unreported rows are read, so the report includes
        // the current day. Milliseconds are floored to minutes, so 119,999 ms records 1 minute.
        usage.recordUse(
            UsageLedger.dayKey(now, tz),
            UsageLedger.todayByPackage(now, tz).mapValues { (it.value / MILLIS_PER_MINUTE).toInt() },
            UsageLedger.todayOpensByPackage(now, tz),
        )
        val rows = usage.unreported()
        if (rows.isEmpty()) return null
        val report = UsageReport(rows.map { UsageReport.Row(it.day, it.packageName, it.usedMinutes, it.opens, it.blockedAttempts) })
        return ApiCall.execute { api.reportUsage(report) }.also {
            // Only the rows just sent are marked, with this pass's time. A failure leaves them
            // unreported for the next pass.
            if (it is ApiResult.Success) usage.markReported(rows, now)
        }
    }

    /** Sends the app list, with its icons, when it differs from the one the server last took. */
    private suspend fun reportApps(scan: List<InstalledAppEntity>): ApiResult<*>? {
        val report = scan.map { AppReport(it.packageName, it.label, scanner.encodeForWire(it.iconPng), it.drawer, it.hidden) }
        // reportedApps starts null and lives only in memory, so the first pass of a process always
        // sends the list. After that, an equal list is skipped.
        if (report == reportedApps) return null
        return ApiCall.execute { api.reportApps(report) }.also {
            // Recorded only on Success, so a refused or lost report is tried again next pass.
            if (it is ApiResult.Success) reportedApps = report
        }
    }

    /** Null for an answer the pass goes on after; how the server was otherwise. */
    private fun reachOf(result: ApiResult<*>?): Reach? = when (result) {
        // Null covers a step that had nothing to send. Offline maps to OFFLINE, and any other
        // result maps to FAILED.
        null, is ApiResult.Success -> null
        is ApiResult.Offline -> Reach.OFFLINE
        else -> {
            Log.w(TAG, "The pass stops: $result")
            Reach.FAILED
        }
    }

    private companion object {
        const val TAG = "AdultsSync"
        const val PASS_INTERVAL_MS = 15 * 60_000L
        const val DRAIN_INTERVAL_MS = 5_000L
        const val EVENTS_PER_PASS = 200
        const val MILLIS_PER_MINUTE = 60_000L
    }
}
