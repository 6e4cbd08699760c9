/*
 * Mirrors one server policy snapshot into on-device state. Before the database work it saves the
 * DNS host, re-anchors the clock to the server time, republishes served zone offsets and writes
 * the Direct-Boot lifecycle copy. It then applies rules, the session, modes, custom modes,
 * hardening, factor terms, subscription state and block lists inside a single transaction. After
 * that it writes the renewal-screen store, schedules the transition alarm and reconciles
 * reminders. Every step measures time from one serverNow value. Deadlines are stored as remaining
 * milliseconds plus an elapsed-realtime anchor and the boot count, so they can be measured without
 * the wall clock.
 */
package com.obtalio.adults.sync

import android.content.Context
import android.os.SystemClock
import androidx.room.withTransaction
import com.obtalio.adults.data.FactorTermsRepository
import com.obtalio.adults.data.ModeTermEntity
import com.obtalio.adults.data.ModeTermsRepository
import com.obtalio.core.data.Deadlines
import com.obtalio.core.data.JsonPackages
import com.obtalio.core.data.RuleMirror
import com.obtalio.core.data.ObtalioDatabase
import com.obtalio.core.data.db.entity.CustomModeEntity
import com.obtalio.core.data.db.entity.HardeningEntity
import com.obtalio.core.data.db.entity.ModeSettingsEntity
import com.obtalio.core.data.db.entity.RuleEntity
import com.obtalio.core.data.db.entity.SessionEntity
import com.obtalio.core.data.db.entity.SubscriptionStateEntity
import com.obtalio.core.data.prefs.ClockAnchorStore
import com.obtalio.core.data.prefs.DeviceProtectedPrefs
import com.obtalio.core.data.prefs.LifecycleStore
import com.obtalio.core.data.prefs.RenewalScreenStore
import com.obtalio.core.data.repo.SiteBlocklistRepository
import com.obtalio.core.engine.billing.ReminderScheduler
import com.obtalio.core.engine.billing.TransitionAlarm
import com.obtalio.core.engine.mode.SleepWindow
import com.obtalio.core.engine.time.TrueZones
import com.obtalio.core.engine.time.ZoneTruth
import com.obtalio.core.network.Instants
import com.obtalio.core.network.dto.AdultPolicyDto
import com.obtalio.core.network.dto.RuleView
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Projects a server [AdultPolicyDto] into the local Room database.
 *
 * The database writes land in ONE Room transaction: a policy either fully applies or
 * not at all.
 */
@Singleton
class PolicyMirror @Inject constructor(
    @ApplicationContext private val context: Context,
    private val db: ObtalioDatabase,
    private val sites: SiteBlocklistRepository,
    private val factorTerms: FactorTermsRepository,
    private val modeTerms: ModeTermsRepository,
    private val clockAnchors: ClockAnchorStore,
    private val lifecycleStore: LifecycleStore,
    private val renewalScreen: RenewalScreenStore,
) {
    /**
     * WIRE_KIND_LIMIT and TARGET_TYPE_SITE are the wire values that localKind compares against.
     */
    private companion object {
        const val TAG = "AdultsPolicyMirror"
        const val WIRE_KIND_LIMIT = "limit"
        const val TARGET_TYPE_SITE = "site"
    }

    /**
     * This is read once at construction and kept for the life of this singleton. Elapsed realtime
     * restarts at every reboot, so this count is stored beside each elapsed anchor written below.
     */
    private val bootCount: Int = DeviceProtectedPrefs.bootCount(context)

    /**
     * The DNS host, zone offsets and Direct-Boot lifecycle copy are written before and outside the
     * transaction. If the transaction throws, those writes stay applied while the database keeps
     * the previous policy. The exception also skips the renewal screen and the scheduling at the
     * end.
     */
    suspend fun apply(policy: AdultPolicyDto) {
        AdultDnsHost.save(context, policy.dnsHost)

        // Uses the device wall clock as the fallback value. The result is passed to every step
        // below, so all remaining-time figures share one reference instant.
        val serverNow = Instants.toEpochMillisOr(policy.serverTime, System.currentTimeMillis())
        // Re-anchor the clock before mapping deadlines.
        clockAnchors.anchor(serverNow, System.currentTimeMillis(), bootCount)

        // Served zone offsets are republished in full on every sync that carries them.
        policy.zoneOffsets?.let { offsets ->
            TrueZones.publish(context, offsets.map {
                ZoneTruth.served(
                    it.zone,
                    it.offsetSeconds,
                    it.validUntilMs(),
                    it.nextOffsetSeconds,
                )
            })
        }
        // Direct-Boot lifecycle mirror, written on every sync.
        mirrorLifecycleForDirectBoot(policy)

        // The order inside the block matters. applySession reads the stored mode settings before
        // applyModes replaces them, so a new session's tzAtStart is the zone stored before this
        // policy arrived.
        db.withTransaction {
            applyRules(policy, serverNow)
            applySession(policy, serverNow)
            applyModes(policy, serverNow)
            applyCustomModes(policy)
            applyHardening(policy)
            applyFactorTerms(policy)
            applyLifecycle(policy, serverNow)
            applyBlockLists(policy)
        }

        // This runs only once the transaction has returned normally, unlike the lifecycle mirror
        // written before it.
        mirrorRenewalScreen(policy)

        // Scheduling runs after the transaction has committed.
        TransitionAlarm.schedule(context, Instants.toEpochMillis(policy.nextTransitionAt))
        ReminderScheduler.reconcile(context)
    }

    /**
     * Blocked sites and SSL override origins are both stamped with catalogSitesVersion. The URL
     * blocklist is replaced without a version.
     */
    private suspend fun applyBlockLists(policy: AdultPolicyDto) {
        sites.replaceBlockedSites(policy.blockedSites, policy.catalogSitesVersion)
        sites.replaceUrlBlocklist(policy.urlBlocklist)
        sites.replaceSslOverrideOrigins(
            policy.sslOverrideOrigins,
            policy.catalogSitesVersion,
        )
    }

    /**
     * Each incoming rule is converted with the shared serverNow, then RuleMirror.plan compares it
     * against every stored row. Deletions run before upserts, and an empty plan list skips its DAO
     * call entirely.
     */
    private suspend fun applyRules(policy: AdultPolicyDto, serverNow: Long) {
        val ruleDao = db.ruleDao()
        val incoming = policy.rules.map { it.toEntity(serverNow) }
        val mirrorPlan = RuleMirror.plan(ruleDao.listAll(), incoming)
        if (mirrorPlan.deleteIds.isNotEmpty()) ruleDao.deleteByIds(mirrorPlan.deleteIds)
        if (mirrorPlan.upserts.isNotEmpty()) ruleDao.upsertAll(mirrorPlan.upserts)
    }

    /**
     * For example, if a rule has no blockUntil but has a lockedUntil, untilMs takes the lock time
     * and the anchor is derived from it. If neither is present, all three deadline columns stay
     * null. deadlineAnchorBoot is filled only when an anchor exists. A missing or unconvertible
     * createdAt falls back to serverNow.
     */
    private fun RuleView.toEntity(serverNow: Long): RuleEntity {
        val blockUntilMs = Instants.toEpochMillis(blockUntil)
        val lockedUntilMs = Instants.toEpochMillis(lockedUntil)
        // The block deadline wins over the lock deadline for the monotonic anchor.
        val untilMs = blockUntilMs ?: lockedUntilMs
        val anchor = untilMs?.let { Deadlines.anchorFor(it, serverNow) }
        return RuleEntity(
            id = id,
            kind = localKind(),
            targetType = targetType,
            target = target,
            minutesPerDay = minutesPerDay,
            mandatory = mandatory,
            lifetime = lifetime,
            lockedUntilServer = lockedUntilMs,
            blockUntilServer = blockUntilMs,
            deadlineRemainingMs = anchor?.remainingMs,
            deadlineAnchorElapsed = anchor?.anchorElapsed,
            deadlineAnchorBoot = if (anchor != null) bootCount else null,
            createdAt = Instants.toEpochMillisOr(createdAt, serverNow),
            syncState = "synced",
            windowStartMin = windowStartMin,
            windowEndMin = windowEndMin,
        )
    }

    /**
     * The site check comes first. A rule with target type "site" and kind "limit" therefore
     * becomes block_site, not limit_app. Any other non-site kind maps to block_app.
     */
    private fun RuleView.localKind(): String = when {
        targetType == TARGET_TYPE_SITE -> "block_site"
        kind == WIRE_KIND_LIMIT -> "limit_app"
        else -> "block_app"
    }

    private suspend fun applySession(policy: AdultPolicyDto, serverNow: Long) {
        val sessionDao = db.sessionDao()
        // Close the session the server reports as ended before mirroring the current one.
        policy.sessionEnded?.let { ended ->
            sessionDao.close(ended.clientId, serverNow, ended.reason)
        }
        // The ended session is closed even when no current session is sent; in that case the
        // method stops here.
        val view = policy.session ?: return
        val existing = sessionDao.byClientId(view.clientId)
        val endsAtServer = Instants.toEpochMillis(view.endsAt)
        val startedAtServer = Instants.toEpochMillis(view.startedAt)
        if (existing != null) {
            val existingEnds = existing.endsAtServer
            // Worked example: stored end 1_000_000, incoming end 1_300_000, serverNow 1_100_000.
            // The deadline has advanced, so remaining is 200_000 and the anchor is re-taken now.
            // If the incoming end is 900_000 or missing, the stored end, remaining time and anchor
            // are all kept.
            val deadlineAdvanced = endsAtServer != null &&
                (existingEnds == null || endsAtServer > existingEnds)
            val remaining = if (deadlineAdvanced) {
                endsAtServer
                    ?.minus(serverNow)
                    ?.coerceAtLeast(0L)
            } else {
                null
            }
            // copy leaves type, mandatory, durationSec, allowedPackages, tzAtStart and the ended
            // fields as stored. Only the listed columns come from this sync.
            sessionDao.update(
                existing.copy(
                    serverId = view.id,
                    // The deadline only moves forward; the countdown re-anchors only when it does.
                    startedAtServer = startedAtServer ?: existing.startedAtServer,
                    endsAtServer = if (deadlineAdvanced) endsAtServer else existing.endsAtServer,
                    remainingMs = remaining ?: existing.remainingMs,
                    anchorElapsed = if (remaining != null) SystemClock.elapsedRealtime()
                    else existing.anchorElapsed,
                    anchorBoot = if (remaining != null) bootCount else existing.anchorBoot,
                    syncState = "synced",
                ),
            )
        } else {
            // A session without an end time, or one whose end is already past serverNow, starts
            // with 0 ms remaining. The anchor itself is taken from elapsed realtime at the moment
            // of apply.
            val remaining = ((endsAtServer ?: serverNow) - serverNow).coerceAtLeast(0L)
            sessionDao.upsert(
                SessionEntity(
                    clientId = view.clientId,
                    serverId = view.id,
                    type = view.type,
                    mandatory = view.mandatory,
                    durationSec = view.durationSec,
                    allowedPackages = JsonPackages.encode(view.allowedPackages),
                    startedAtServer = startedAtServer,
                    endsAtServer = endsAtServer,
                    remainingMs = remaining,
                    anchorElapsed = SystemClock.elapsedRealtime(),
                    anchorBoot = bootCount,
                    // Zone of the local mode settings, Cairo when none are stored yet.
                    tzAtStart = db.modeSettingsDao().current(1)?.tz ?: "Africa/Cairo",
                    endedAt = Instants.toEpochMillis(view.endedAt),
                    endedReason = view.endedReason,
                    syncState = "synced",
                ),
            )
        }
    }

    /**
     * frozen is the stored row only while its sleep window is open at serverNow. In that case the
     * zone and every sleep field are kept, and only the study and strict values come from the
     * policy. When no row is stored or the window is closed, everything is taken from the policy.
     */
    private suspend fun applyModes(policy: AdultPolicyDto, serverNow: Long) {
        val modeDao = db.modeSettingsDao()
        val current = modeDao.current(1)
        val frozen = current
            ?.takeIf { it.isSleepWindowOpen(serverNow) }
        val modes = policy.modes
        modeDao.upsert(
            ModeSettingsEntity(
                tz = if (frozen != null) frozen.tz else modes.sleep.tz,
                studyDurationMin = modes.study.durationMin,
                studyApps = JsonPackages.encode(modes.study.apps),
                sleepEnabled = if (frozen != null) frozen.sleepEnabled
                else modes.sleep.enabled,
                sleepStartMin = if (frozen != null) frozen.sleepStartMin
                else modes.sleep.startMin,
                sleepEndMin = if (frozen != null) frozen.sleepEndMin
                else modes.sleep.endMin,
                sleepApps = if (frozen != null) frozen.sleepApps
                else JsonPackages.encode(modes.sleep.apps),
                strictDurationMin = modes.strict.durationMin,
                // While a sleep window is open its settings and captured zone stay frozen;
                // otherwise the capture is cleared.
                sleepTzCaptured = if (frozen != null) frozen.sleepTzCaptured ?: frozen.tz
                else null,
            ),
        )
    }

    /**
     * The local rows are snapshotted once before any write. That snapshot supplies both the
     * preserved createdAt values and the pending set computed after the upserts.
     */
    private suspend fun applyCustomModes(policy: AdultPolicyDto) {
        val modeDao = db.customModeDao()
        val local = modeDao.all().associateBy { it.clientId }
        val incoming = policy.modes.custom.map { modeView ->
            CustomModeEntity(
                clientId = modeView.clientId,
                serverId = modeView.id,
                name = modeView.name,
                icon = modeView.icon,
                durationMin = modeView.durationMin,
                apps = JsonPackages.encode(modeView.apps),
                // Preserve the first-seen creation time across syncs.
                createdAt = local[modeView.clientId]
                    ?.createdAt ?: System.currentTimeMillis(),
                syncState = "synced",
                windowStartMin = modeView.windowStartMin,
                windowEndMin = modeView.windowEndMin,
            )
        }
        // Rows still pending creation survive the server's delete set.
        modeDao.deleteMissing(
            serverClientIds = incoming.map { it.clientId },
            protectedSyncState = "pending_create",
        )
        // Upserts run only after deleteMissing has pruned rows the server no longer lists, so a
        // re-sent clientId is rewritten rather than removed.
        incoming.forEach { modeDao.upsert(it) }
        val incomingIds = incoming.map { it.clientId }.toSet()
        // Local modes not yet known to the server.
        val pendingIds = local.values.filter {
            // A pending_create row that the server already returned is not counted here, because
            // its upsert above marked it synced. The remaining ids are passed to replaceFromServer
            // together with the terms of the mandatory modes.
            it.syncState == "pending_create" && it.clientId !in incomingIds
        }.map { it.clientId }.toSet()
        modeTerms.replaceFromServer(
            policy.modes.custom.filter { it.mandatory }.map {
                ModeTermEntity(
                    clientId = it.clientId,
                    mandatory = true,
                    lockedUntilMs = Instants.toEpochMillis(it.lockedUntil),
                )
            },
            pendingIds,
        )
    }

    /**
     * The captured sleep zone takes precedence over the current zone, so a window opened under one
     * zone is judged in that same zone.
     */
    private fun ModeSettingsEntity.isSleepWindowOpen(serverNow: Long): Boolean =
        SleepWindow.isOpen(sleepEnabled, sleepStartMin, sleepEndMin, serverNow, sleepTzCaptured ?: tz)

    /**
     * Each lock flag is copied as sent. adbLockAt is converted to epoch millis, and the column is
     * null when no value results.
     */
    private suspend fun applyHardening(policy: AdultPolicyDto) {
        val hardening = policy.hardening
        db.hardeningDao().upsert(
            HardeningEntity(
                lockFactoryReset = hardening.lockFactoryReset,
                lockSafeBoot = hardening.lockSafeBoot,
                lockAdb = hardening.lockAdb,
                lockUnknownSources = hardening.lockUnknownSources,
                lockDateTime = hardening.lockDateTime,
                lockAddUser = hardening.lockAddUser,
                hideBlockedApps = hardening.hideBlockedApps,
                lockManagedProfile = hardening.lockManagedProfile,
                lockCloneApps = hardening.lockCloneApps,
                lockPrivateSpace = hardening.lockPrivateSpace,
                autoTime = hardening.autoTime,
                adbLockAtServer = Instants.toEpochMillis(hardening.adbLockAt),
            ),
        )
    }

    private suspend fun applyFactorTerms(policy: AdultPolicyDto) {
        factorTerms.replaceFromServer(policy.factors)
    }

    /**
     * lastFiredK is read from the stored row before this upsert replaces it. With no stored row it
     * becomes null. lifetime is true only when a subscription is present and its flag is true. The
     * received-at fields pair serverNow with the elapsed time and boot count taken now.
     */
    private suspend fun applyLifecycle(policy: AdultPolicyDto, serverNow: Long) {
        val lifecycleDao = db.subscriptionStateDao()
        val subscription = policy.subscription
        lifecycleDao.upsert(
            SubscriptionStateEntity(
                state = policy.state.orEmpty(),
                message = policy.message,
                plan = subscription?.plan,
                startedAt = Instants.toEpochMillis(subscription?.startedAt),
                expiresAt = Instants.toEpochMillis(subscription?.expiresAt),
                graceEndsAt = Instants.toEpochMillis(subscription?.graceEndsAt),
                daysLeft = subscription?.daysLeft,
                lifetime = subscription?.lifetime == true,
                warnFrom = Instants.toEpochMillis(policy.reminders.warnFrom),
                intervalHours = policy.reminders.intervalHours,
                remindersUntil = Instants.toEpochMillis(policy.reminders.until),
                nextTransitionAt = Instants.toEpochMillis(policy.nextTransitionAt),
                receivedAtServer = serverNow,
                receivedAtElapsed = SystemClock.elapsedRealtime(),
                receivedBoot = bootCount,
                // Carried over from the stored row.
                lastFiredK = db.subscriptionStateDao().current(1)?.lastFiredK,
            ),
        )
    }

    /** Lifecycle facts kept in device-protected storage for Direct-Boot readers. */
    private fun mirrorLifecycleForDirectBoot(policy: AdultPolicyDto) {
        // This store receives the raw nullable state, whereas the database row stores a null state
        // as an empty string. lifetime defaults to false when no subscription is sent.
        lifecycleStore.write(
            state = policy.state,
            expiresAtServer = Instants.toEpochMillis(policy.subscription?.expiresAt),
            warnFromServer = Instants.toEpochMillis(policy.reminders.warnFrom),
            untilServer = Instants.toEpochMillis(policy.reminders.until),
            intervalHours = policy.reminders.intervalHours,
            nextContactMs = Instants.toEpochMillis(policy.nextTransitionAt),
            plan = policy.subscription?.plan,
            lifetime = policy.subscription?.lifetime ?: false,
        )
    }

    /**
     * The support contact, kiosk packages and the dialer, SMS, contacts and in-call candidate
     * lists are written through as sent.
     */
    private fun mirrorRenewalScreen(policy: AdultPolicyDto) {
        val s = policy.renewalScreen
        renewalScreen.write(
            whatsapp = s.supportWhatsapp,
            kioskPackages = s.kioskPackages,
            dialer = s.oemCandidates.dialer,
            sms = s.oemCandidates.sms,
            contacts = s.oemCandidates.contacts,
            incall = s.oemCandidates.incall,
        )
    }
}
