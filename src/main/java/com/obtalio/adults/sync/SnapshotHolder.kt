package com.obtalio.adults.sync

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.obtalio.adults.data.FactorTermsRepository
import com.obtalio.core.data.Deadlines
import com.obtalio.core.data.JsonPackages
import com.obtalio.core.data.db.entity.CustomModeEntity
import com.obtalio.core.data.db.entity.FactorTermEntity
import com.obtalio.core.data.db.entity.HardeningEntity
import com.obtalio.core.data.db.entity.InstalledAppEntity
import com.obtalio.core.data.db.entity.ModeSettingsEntity
import com.obtalio.core.data.db.entity.RuleEntity
import com.obtalio.core.data.db.entity.SessionEntity
import com.obtalio.core.data.db.entity.SubscriptionStateEntity
import com.obtalio.core.data.prefs.DeviceProtectedPrefs
import com.obtalio.core.data.prefs.SessionStore
import com.obtalio.core.data.repo.CustomModesRepository
import com.obtalio.core.data.repo.HardeningRepository
import com.obtalio.core.data.repo.InstalledAppsRepository
import com.obtalio.core.data.repo.ModeSettingsRepository
import com.obtalio.core.data.repo.RulesRepository
import com.obtalio.core.data.repo.SessionsRepository
import com.obtalio.core.data.repo.SiteBlocklistRepository
import com.obtalio.core.data.repo.SubscriptionRepository
import com.obtalio.core.engine.mode.LifelineResolver
import com.obtalio.core.engine.model.AdultState
import com.obtalio.core.engine.model.EnforcementSnapshot
import com.obtalio.core.engine.model.LifecycleSnapshot
import com.obtalio.core.engine.model.ModeSettingsSnapshot
import com.obtalio.core.engine.model.RuleKind
import com.obtalio.core.engine.model.RuleSnapshot
import com.obtalio.core.engine.model.SessionSnapshot
import com.obtalio.core.engine.model.SessionType
import com.obtalio.core.engine.policy.DeviceOwnerManager
import com.obtalio.core.engine.policy.HardeningPolicy
import com.obtalio.core.engine.policy.NeverBlockPackages
import com.obtalio.core.engine.policy.UnsuspendablePackages
import com.obtalio.core.engine.report.ProcessStart
import com.obtalio.core.engine.spi.EngineHooks
import com.obtalio.core.engine.spi.SnapshotFeed
import com.obtalio.core.engine.spi.SnapshotSource
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Keeps the engine's [EnforcementSnapshot] mirror of the local repositories, rebuilt whenever one
 * of them changes, and mirrors the open session into [SessionStore].
 */
@Singleton
class SnapshotHolder @Inject constructor(
  @ApplicationContext private val context: Context,
  private val rules: RulesRepository,
  private val sessions: SessionsRepository,
  private val modeSettings: ModeSettingsRepository,
  private val customModes: CustomModesRepository,
  private val sites: SiteBlocklistRepository,
  private val subscriptions: SubscriptionRepository,
  private val hardening: HardeningRepository,
  private val installedApps: InstalledAppsRepository,
  private val sessionStore: SessionStore,
  private val lifeline: LifelineResolver,
  private val factorTerms: FactorTermsRepository,
) : SnapshotSource {

  /**
   * With SupervisorJob, a failing child does not cancel the scope, so start() does not lose the
   * collector that way.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  /** Durable boot epoch, for the deadline arithmetic ([Deadlines]). Resolved once at construction. */
  private val bootCount = DeviceProtectedPrefs.bootCount(context)

  /** Created on first use. */
  private val deviceOwner by lazy { DeviceOwnerManager(context.applicationContext) }

  /**
   * Volatile because loaded() is read from threads other than the IO collector that sets it.
   */
  @Volatile private var loaded = false
  private val _snapshot = MutableStateFlow(EnforcementSnapshot.EMPTY)

  /** The current view. Never null - cold start hands consumers the empty snapshot. */
  val snapshot: StateFlow<EnforcementSnapshot> = _snapshot.asStateFlow()

  /**
   * This can return EMPTY before the first build; check loaded() to tell EMPTY apart from a real
   * snapshot.
   */
  override fun current(): EnforcementSnapshot = _snapshot.value

  override fun loaded(): Boolean = loaded

  fun start() {
    // Registered before the first build, so until a snapshot arrives, engine consumers get EMPTY
    // from current() and false from loaded().
    EngineHooks.snapshots = this
    scope.launch {
      SnapshotFeed.collect(
        // Never build against credential-protected storage before the user unlock.
        { ProcessStart.isUserUnlocked(context) },
        ::snapshots,
        // A failed rebuild keeps the previous mirror; the feed retries.
        onError = { e ->
          Log.e(TAG, "Snapshot rebuild failed - keeping the previous mirror, retrying", e)
        },
      ) { snapshot ->
        _snapshot.value = snapshot
        // `loaded` flips only after the first built snapshot is published above. A reader that
        // sees it true therefore never gets the EMPTY placeholder.
        if (!loaded) {
          loaded = true
          Log.i(TAG, "Rules loaded: ${snapshot.rules.size} rule(s)")
        }
        // Runs after every rebuild, so SessionStore follows the snapshot's session and is cleared
        // when no session is open.
        mirrorSession(snapshot)
      }
    }
  }

  /** The snapshot stream, rebuilt from the repositories on every change. */
  private fun snapshots(): Flow<EnforcementSnapshot> = combine(
    // Five flows max on the typed `combine`; group the policy streams, mapped to sets.
    combine(
      sites.observeBlockedSites(),
      sites.observeUrlBlocklist(),
      sites.observeSslOverrideOrigins(),
      hardening.observe(),
      subscriptions.observe(),
    ) { blocked, urls, overrides, hardening, subscription ->
      PolicyPart(
        blockedSites = blocked.map { it.domain }.toSet(),
        urlBlocklist = urls.map { it.domain }.toSet(),
        sslOverrideOrigins = overrides.map { it.origin }.toSet(),
        hardening = hardening ?: HardeningEntity(),
        subscription = subscription,
      )
    },
    // Second group - rules, the open session, mode settings, installed apps, custom modes.
    // A missing mode-settings row falls back to the defaults.
    combine(
      rules.observeActive(),
      sessions.observeOpen(),
      modeSettings.observe(),
      installedApps.observeAll(),
      customModes.observeAll(),
    ) { rules, session, settings, installed, custom ->
      UserPart(rules, session, settings ?: ModeSettingsEntity(), installed, custom)
    },
    // The factor terms decide [EnforcementSnapshot.vpnAllowed].
    factorTerms.observeAll(),
  ) { policy, user, factors ->
    build(policy, user).copy(vpnAllowed = vpnAllowed(factors))
  }

  /**
   * True only when the [FACTOR_LOCK_VPN] row is present and disabled; a missing row keeps the
   * VPN locked.
   */
  private fun vpnAllowed(factors: List<FactorTermEntity>): Boolean =
    factors.find { it.factor == FACTOR_LOCK_VPN }?.enabled == false

  /**
   * These group five streams each, so that the nested typed combines stay within their five-flow
   * limit.
   */
  private data class PolicyPart(
    val blockedSites: Set<String>,
    val urlBlocklist: Set<String>,
    val sslOverrideOrigins: Set<String>,
    val hardening: HardeningEntity,
    val subscription: SubscriptionStateEntity?,
  )

  private data class UserPart(
    val rules: List<RuleEntity>,
    val session: SessionEntity?,
    val modeSettings: ModeSettingsEntity,
    val installedApps: List<InstalledAppEntity>,
    val customModes: List<CustomModeEntity>,
  )

  /**
   * Project the persisted rows into the snapshot. Time-anchored deadlines are resolved against a
   * single [EngineHooks.nowMs] so one build agrees with itself.
   */
  private fun build(policy: PolicyPart, user: UserPart): EnforcementSnapshot {
    /**
     * One reading for the whole build, so rules, session and hidden packages are judged against
     * the same instant.
     */
    val now = EngineHooks.nowMs()
    val zoneId = user.modeSettings.tz
    val ruleSnapshots = user.rules.mapNotNull { it.toRuleSnapshot(now, zoneId) }
    val session = user.session?.toSessionSnapshot(now)
    /**
     * Resolved again on every rebuild rather than cached, so each snapshot carries a current
     * answer.
     */
    val lifeline = this.lifeline.resolve()
    /**
     * Converted before building the snapshot because hiddenPackages needs hideBlockedApps.
     */
    val hardeningPolicy = policy.hardening.toHardeningPolicy()
    return EnforcementSnapshot(
      hidden = hiddenPackages(ruleSnapshots, hardeningPolicy.hideBlockedApps, now),
      rules = ruleSnapshots,
      session = session,
      // Custom modes join the mode settings as their resolved windows.
      modeSettings = user.modeSettings.toModeSettings().copy(customWindows = SnapshotWindows.modeWindows(user.customModes)),
      blockedSites = policy.blockedSites,
      urlBlocklist = policy.urlBlocklist,
      sslOverrideOrigins = policy.sslOverrideOrigins,
      hardening = hardeningPolicy,
      lifecycle = LifecycleSnapshot(policy.subscription.toState(), policy.subscription?.plan),
      neverBlock = computeNeverBlock(),
      allowedWhileDevicePaused = lifeline.packages,
      lifelineLockTaskOnly = lifeline.lockTaskOnly,
      privateDnsHost = AdultDnsHost.current(context),
    )
  }

  /** The app packages of active plain blocks, when the "hide blocked apps" policy is on. */
  private fun hiddenPackages(
    rules: List<RuleSnapshot>,
    hideBlockedApps: Boolean,
    now: Long,
  ): Set<String> {
    // With the policy off, nothing is hidden, whatever rules are active.
    if (!hideBlockedApps) return emptySet()
    return rules.asSequence()
      .filter { !it.isSite && it.kind == RuleKind.BLOCK && it.isPlainBlock(now) }
      .map { it.target }
      .toSet()
  }

  /**
   * [RuleEntity] -> [RuleSnapshot]. Site rules are always BLOCKs; app rules with a daily budget
   * are LIMITs.
   *
   * @param zoneId the user's zone (`mode_settings.tz`), used to resolve the rule's window.
   */
  private fun RuleEntity.toRuleSnapshot(now: Long, zoneId: String): RuleSnapshot {
    val isSite = targetType == TARGET_TYPE_SITE
    // A site rule is always BLOCK, even when minutesPerDay is set. An app rule is LIMIT only when
    // minutesPerDay is non-null, and BLOCK otherwise.
    val kind = if (isSite) RuleKind.BLOCK else if (minutesPerDay != null) RuleKind.LIMIT else RuleKind.BLOCK
    val blockUntil =
      if (kind == RuleKind.BLOCK) {
        Deadlines.instantOrNull(
          remaining = deadlineRemainingMs,
          anchorElapsed = deadlineAnchorElapsed,
          anchorBoot = deadlineAnchorBoot,
          fallbackEndsAt = blockUntilServer,
          bootCount = bootCount,
          nowMs = now,
        )
      } else {
        // LIMIT rules never carry a block deadline, whatever the deadline columns hold.
        null
      }
    // The block deadline takes precedence over the lock. The lock is resolved from the remaining
    // and anchor fields only when no block deadline is stored, or the stored one equals the lock.
    // For example, with blockUntilServer null and lockedUntilServer X, the lock is resolved from
    // the anchors with X as the fallback. With blockUntilServer Y different from X, the lock stays
    // at X.
    val effectiveUntil = blockUntilServer ?: lockedUntilServer
    // A lock carries its remaining ms when it is the effective gate; a lifetime (null) stays null.
    // A lock superseded by a block keeps its server wall `lockedUntil`.
    val resolvedLockedUntil =
      if (lockedUntilServer != null && effectiveUntil == lockedUntilServer) {
        Deadlines.instantOrNull(
          remaining = deadlineRemainingMs,
          anchorElapsed = deadlineAnchorElapsed,
          anchorBoot = deadlineAnchorBoot,
          fallbackEndsAt = lockedUntilServer,
          bootCount = bootCount,
          nowMs = now,
        )
      } else {
        // This is reached when lockedUntilServer is null, meaning a lifetime lock, or when a
        // different block deadline supersedes the lock. In both cases the stored server value
        // passes through unchanged.
        lockedUntilServer
      }
    return RuleSnapshot(
      id = id,
      target = target,
      kind = kind,
      minutesPerDay = minutesPerDay,
      mandatory = mandatory,
      blockUntilMs = blockUntil,
      lockedUntilMs = resolvedLockedUntil,
      permanent = lifetime,
      isSite = isSite,
      // The rule's recurring-window gate, resolved in the user's zone.
      window = SnapshotWindows.ruleWindow(this, zoneId),
    )
  }

  /** The user's open real session, anchors resolved to one wall-clock [now]. */
  private fun SessionEntity.toSessionSnapshot(now: Long): SessionSnapshot {
    val remaining = Deadlines.remainingMs(
      remaining = remainingMs,
      anchorElapsed = anchorElapsed,
      anchorBoot = anchorBoot,
      fallbackEndsAt = endsAtServer,
      bootCount = bootCount,
      nowMs = now,
    )
    // The Long.MAX_VALUE case (no known end) is kept out of `now + remaining`, where it would
    // overflow the Long, and stays an end that never comes.
    return SessionSnapshot(
      clientId = clientId,
      type = if (type == SessionType.STRICT.name.lowercase()) {
        // Only the exact lowercase "strict" maps here. Any other stored type, including an unknown
        // one, becomes STUDY.
        SessionType.STRICT
      } else {
        SessionType.STUDY
      },
      mandatory = mandatory,
      allowedPackages = JsonPackages.decode(allowedPackages),
      // One wall-clock end reading; `now + remaining` keeps `endsAtMs − now == remainingMs()`.
      endsAtMs = if (remaining == Long.MAX_VALUE) Long.MAX_VALUE else now + remaining,
      endedAt = endedAt,
      modeName = modeName,
    )
  }

  /**
   * A null sleep start or end becomes 0.
   */
  private fun ModeSettingsEntity.toModeSettings(): ModeSettingsSnapshot = ModeSettingsSnapshot(
    timeZoneId = tz,
    sleepEnabled = sleepEnabled,
    sleepStartMin = sleepStartMin ?: 0,
    sleepEndMin = sleepEndMin ?: 0,
    sleepApps = JsonPackages.decode(sleepApps),
    studyApps = JsonPackages.decode(studyApps),
    sleepZoneId = sleepTzCaptured ?: tz,
  )

  private fun HardeningEntity.toHardeningPolicy(): HardeningPolicy = HardeningPolicy(
    lockFactoryReset = lockFactoryReset,
    lockSafeBoot = lockSafeBoot,
    lockAdb = lockAdb,
    lockUnknownSources = lockUnknownSources,
    lockDateTime = lockDateTime,
    lockAddUser = lockAddUser,
    hideBlockedApps = hideBlockedApps,
    lockManagedProfile = lockManagedProfile,
    lockCloneApps = lockCloneApps,
    lockPrivateSpace = lockPrivateSpace,
    autoTime = autoTime,
    adbLockAtServer = adbLockAtServer,
  )

  /**
   * Matches enum names ignoring case. A null row, a null state, or an unknown name gives a null
   * state.
   */
  private fun SubscriptionStateEntity?.toState(): AdultState? =
    this?.state?.let { state -> AdultState.entries.firstOrNull { it.name.equals(state, true) } }

  /** The packages that must never be blocked. */
  private fun computeNeverBlock(): Set<String> {
    // Never suspend unsuspendables, Adults, or the current input method.
    val unsuspendable = UnsuspendablePackages.current()
    // The lazy DeviceOwnerManager is first built inside this try, so a failure to construct it is
    // caught as well. Kotlin's lazy retries the initializer on the next access after a throw.
    val imePackage = try {
      deviceOwner.currentImePackage()
    } catch (e: Exception) {
      Log.d(TAG, "Current input method unavailable", e)
      // Without the input method, never-block still covers the unsuspendables and this app's own
      // package.
      null
    }
    // Passing this app's package name keeps it out of blocking.
    return NeverBlockPackages.compute(unsuspendable, imePackage, context.packageName, emptySet())
  }

  private fun mirrorSession(snapshot: EnforcementSnapshot) {
    try {
      val session = snapshot.session
      // The store gets a fresh elapsedRealtime anchor with the boot epoch, so the remaining time
      // can be recomputed against them later.
      if (session != null && session.isOpen(EngineHooks.nowMs())) {
        sessionStore.write(
          clientId = session.clientId,
          type = session.type.name.lowercase(),
          mandatory = session.mandatory,
          remainingMs = session.remainingMs(EngineHooks.nowMs()),
          anchorElapsed = SystemClock.elapsedRealtime(),
          anchorBoot = bootCount,
          endsAtServer = session.endsAtMs,
        )
      } else {
        // Clears when the session is null or no longer open at this reading.
        sessionStore.clear()
      }
    } catch (e: Exception) {
      // Swallowed so a store failure does not stop the collector. The mirror is next attempted on
      // the following snapshot.
      Log.e(TAG, "Could not mirror the session", e)
    }
  }

  private companion object {
    const val TAG = "AdultsSnapshot"

    /** The factor id that controls [EnforcementSnapshot.vpnAllowed]. */
    const val FACTOR_LOCK_VPN = "lock_vpn"

    /**
     * Compared case-sensitively, so any other spelling is treated as an app rule.
     */
    const val TARGET_TYPE_SITE = "site"
  }
}
