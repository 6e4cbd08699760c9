package com.obtalio.adults.ui.rules

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obtalio.adults.R
import com.obtalio.adults.data.FactorTermsRepository
import com.obtalio.adults.sync.RulePatchEnvelope
import com.obtalio.adults.sync.RuleRefEnvelope
import com.obtalio.adults.ui.model.AppUi
import com.obtalio.adults.ui.model.InstalledAppsSource
import com.obtalio.adults.ui.model.ManualRefresh
import com.obtalio.adults.ui.model.RuleUi
import com.obtalio.adults.ui.model.RulesFeed
import com.obtalio.core.data.db.entity.ModeSettingsEntity
import com.obtalio.core.data.db.entity.RuleEntity
import com.obtalio.core.data.locale.AppLocales
import com.obtalio.core.data.prefs.DeviceProtectedPrefs
import com.obtalio.core.data.repo.ModeSettingsRepository
import com.obtalio.core.data.repo.RulesRepository
import com.obtalio.core.engine.spi.EngineHooks
import com.obtalio.core.network.dto.AppRuleCreate
import com.obtalio.core.network.dto.SiteRuleCreate
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/** The rules tab: rules, observed factor state, and local rule writes. */
class RulesViewModel @Inject constructor(
    private val rules: RulesRepository,
    private val rulesFeed: RulesFeed,
    private val appsSource: InstalledAppsSource,
    private val modeSettings: ModeSettingsRepository,
    private val factorTerms: FactorTermsRepository,
    private val manualRefresh: ManualRefresh,
    private val appRemoval: AppRemoval,
    private val json: Json,
    @ApplicationContext private val context: Context,
) : ViewModel() {

    /**
     * Read once when the view model is built. Every create and edit stamps this same value next to
     * the elapsed-realtime clock.
     */
    private val bootCount = DeviceProtectedPrefs.bootCount(context)

    /** This app's own package; it is never blocked in bulk. */
    val selfPackage: String = context.packageName

    /**
     * Null means no toast is showing.
     */
    private val _toast = MutableStateFlow<String?>(null)
    val toastMessage: StateFlow<String?> = _toast

    /** The search text typed on the screen. */
    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query

    /**
     * The ticker re-emits "now" every few seconds, so lock state is re-evaluated even when no data
     * changes. A factor missing from SecurityFactors.ORDER gets index -1 and sorts ahead of all
     * known ones. Missing settings fall back to the default entity's zone.
     */
    val state: StateFlow<RulesUiState> =
        combine(
            rulesFeed.observe(),
            appsSource.observeApps(),
            modeSettings.observe(),
            factorTerms.observeAll(),
            ticker(),
        ) { rows, installed, settings, terms, now ->
            RulesUiState(
                loading = false,
                zone = (settings ?: ModeSettingsEntity()).tz,
                nowMs = now,
                apps = installed,
                rules = rows,
                appsKnown = installed.isNotEmpty(),
                factors = terms.sortedBy { SecurityFactors.ORDER.indexOf(it.factor) },
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), RulesUiState())

    // Seed the installed-app labels, or refresh them.
    init {
        viewModelScope.launch { appsSource.seedOrRelabel() }
    }

    /** True while a manual refresh runs. */
    val refreshing = manualRefresh.refreshing

    fun setQuery(value: String) {
        _query.value = value
    }

    /** Run a manual refresh and show its outcome as a toast. */
    fun refresh() {
        // The result of run() is turned into a message only after the refresh finishes.
        viewModelScope.launch { _toast.value = manualRefresh.words(manualRefresh.run()) }
    }

    /** Switch one guard factor, unless it is locked or a mandatory one is being turned off. */
    fun setFactor(factor: String, enabled: Boolean, term: BlockTerm) {
        // A single "now" serves both the lock check and the stored change, so the two agree.
        val now = EngineHooks.nowMs()
        // The lock check uses the last shared state. When the factor is absent from it, no lock
        // check applies.
        val current = state.value.factors.firstOrNull { it.factor == factor }
        // A locked factor cannot be switched.
        if (current != null && current.isLocked(now)) {
            _toast.value = AppLocales.wrap(context).getString(R.string.factor_locked_toast)
            return
        }
        // Required guards cannot be switched off.
        if (!enabled && term.mandatory) return
        // Store the change locally.
        val applied = FactorSet.of(json, factor, enabled, term, now)
        viewModelScope.launch { factorTerms.setLocal(applied.entity, applied.payload, now) }
    }

    /** Create a daily time limit for an app. */
    fun createLimit(packageName: String, minutesPerDay: Int, mandatory: Boolean, lockDays: Int) {
        write(creates().limit(packageName, minutesPerDay, mandatory, lockDays))
    }

    fun createBlockApp(packageName: String, term: BlockTerm, hours: BlockHours? = null) {
        write(creates().blockApp(packageName, term, hours, state.value.zone))
    }

    /**
     * Block many apps at once with one term and optional hours. Each selected app gets one
     * ordinary block rule.
     */
    fun createBlockApps(packages: List<String>, term: BlockTerm, hours: BlockHours? = null) {
        // Leave apps that already have an app rule, and this app itself, untouched.
        val ruledApps =
            state.value.rules.filter { !it.isSite }.mapTo(HashSet()) { it.target }
        // The set of ruled apps is read once from the current state. The writes are launched
        // asynchronously, so they are not in that set yet. The skipped count includes this app's
        // own package.
        val pending =
            packages.filter { it !in ruledApps && it != selfPackage }
        pending.forEach { createBlockApp(it, term, hours) }
        showBulkToast(
            blocked = pending.size,
            skipped = packages.size - pending.size,
            blockedRes = R.plurals.apps_count,
        )
    }

    /** Block many sites at once with one term. Each valid domain gets one ordinary block rule. */
    fun createBlockSites(domains: List<String>, term: BlockTerm) {
        // Skip domains that already have a site rule.
        val blockedSites = state.value.rules.filter { it.isSite }.mapTo(HashSet()) { it.target }
        // Counts are taken after normalising and de-duplicating. For example, with 5 typed entries
        // of which 1 is invalid, 1 repeats another and 1 already has a site rule, 2 are blocked
        // and 3 are reported as skipped.
        val pending =
            domains.mapNotNull { normaliseDomain(it) }.distinct().filter { it !in blockedSites }
        pending.forEach { createBlockSite(it, term) }
        showBulkToast(
            blocked = pending.size,
            skipped = domains.size - pending.size,
            blockedRes = R.plurals.sites_count,
        )
    }

    /** Tell how many targets a bulk apply blocked and how many it left alone. */
    private fun showBulkToast(blocked: Int, skipped: Int, blockedRes: Int) {
        val resources = AppLocales.wrap(context).resources
        // The count is both the plural quantity and the formatted argument.
        val done = resources.getQuantityString(blockedRes, blocked, blocked.toString())
        _toast.value =
            if (skipped > 0) {
                resources.getString(R.string.bulk_done_some_kept, done, skipped.toString())
            } else {
                resources.getString(R.string.bulk_done, done)
            }
    }

    fun createBlockSite(domain: String, term: BlockTerm) {
        // Returns without writing when the input is not a domain. Bulk callers pass domains that
        // are already normalised.
        val host = normaliseDomain(domain) ?: return
        write(creates().blockSite(host, term))
    }

    /** A fresh builder per create, stamped with the clocks read right now. */
    private fun creates() = RuleCreates(
        json = json,
        nowMs = EngineHooks.nowMs(),
        elapsedMs = SystemClock.elapsedRealtime(),
        bootCount = bootCount,
    )

    /** Store a new rule locally. */
    private fun write(create: RuleCreate) {
        viewModelScope.launch {
            try {
                // The rule's own createdAt is used as the write time, so the stored row and the
                // write agree.
                rules.createLocal(create.entity, create.mutationKind, create.payload, create.entity.createdAt)
            } catch (e: Exception) {
                Log.e(TAG, "Could not write the rule locally", e)
            }
        }
    }

    /** Change a limit rule in place; a locked rule is left alone. */
    fun patchLimit(rule: RuleUi, minutesPerDay: Int, mandatory: Boolean, lockDays: Int) {
        // Returns silently here. The repository may still refuse the edit, and that refusal shows
        // the locked toast.
        if (rule.isLocked(EngineHooks.nowMs())) return
        edit(rule) { stored, now ->
            RuleEdits.limit(stored, minutesPerDay, mandatory, lockDays, now, SystemClock.elapsedRealtime(), bootCount)
        }
    }

    fun editBlock(rule: RuleUi, term: BlockTerm) {
        if (rule.isLocked(EngineHooks.nowMs())) return
        edit(rule) { stored, now ->
            RuleEdits.block(stored, term, now, SystemClock.elapsedRealtime(), bootCount)
        }
    }

    /** Edit an app block's term and hours, in the screen's time zone. A locked rule is left alone. */
    fun editBlockApp(rule: RuleUi, term: BlockTerm, hours: BlockHours?) {
        if (rule.isLocked(EngineHooks.nowMs())) return
        // The zone is read from the state when the edit runs, not when the call was made.
        edit(rule) { stored, now ->
            RuleEdits.block(
                stored,
                term,
                now,
                SystemClock.elapsedRealtime(),
                bootCount,
                hours,
                state.value.zone,
            )
        }
    }

    /**
     * Re-reads the stored row by id, because it may have been deleted or changed since the screen
     * showed it. A null from the plan means nothing is written. The create body and patch are
     * stored together, with one timestamp used as both createdAt and editedAt.
     */
    private fun edit(rule: RuleUi, plan: (RuleEntity, Long) -> RuleEdit?) {
        viewModelScope.launch {
            try {
                val now = EngineHooks.nowMs()
                val stored = rules.byId(rule.id) ?: return@launch
                val change = plan(stored, now) ?: return@launch
                val createBody =
                    when (val b = change.createBody) {
                        is RuleEdit.CreateBody.App -> json.encodeToString(
                            AppRuleCreate.serializer(),
                            b.body,
                        )
                        is RuleEdit.CreateBody.Site -> json.encodeToString(
                            SiteRuleCreate.serializer(),
                            b.body,
                        )
                    }
                val payload = json.encodeToString(RulePatchEnvelope.serializer(), change.patch)
                val accepted =
                    rules.editLocal(
                        updated = change.updated,
                        createKind = change.createKind,
                        createPayload = createBody,
                        patchPayload = payload,
                        createdAt = now,
                        editedAt = now,
                    )
                // A refused edit is explained with the locked toast.
                if (!accepted) showLockedToast()
            } catch (e: Exception) {
                Log.e(TAG, "Could not edit the rule", e)
            }
        }
    }

    fun deleteRule(rule: RuleUi) {
        // Checked early so no write is attempted. deleteLocal can still refuse the delete, and
        // that case shows the same toast.
        if (rule.isLocked(EngineHooks.nowMs())) {
            showLockedToast()
            return
        }
        viewModelScope.launch {
            try {
                val now = EngineHooks.nowMs()
                val payload =
                    json.encodeToString(
                        RuleRefEnvelope.serializer(),
                        RuleRefEnvelope(kind = if (rule.isSite) TARGET_SITE else TARGET_APP, id = rule.id),
                    )
                // A refused delete is explained with the locked toast.
                if (!rules.deleteLocal(rule.id, "delete_rule", payload, now, now)) showLockedToast()
            } catch (e: Exception) {
                Log.e(TAG, "Could not delete the rule", e)
            }
        }
    }

    /** Explain a change refused because it is locked, rather than silently ignoring it. */
    private fun showLockedToast() {
        _toast.value = AppLocales.wrap(context).getString(R.string.factor_locked_toast)
    }

    /** Whether an uninstall may be offered for this package. */
    fun canUninstall(packageName: String): Boolean = appRemoval.canOffer(packageName)

    /** Ask the system to remove an installed app. */
    fun uninstall(app: AppUi) {
        viewModelScope.launch {
            when (val outcome = appRemoval.uninstall(app.packageName)) {
                is AppRemoval.Outcome.Refused ->
                    _toast.value =
                        AppLocales.wrap(context).getString(R.string.app_uninstall_failed, outcome.reason)
                // Drop the removed package from the installed-app list.
                AppRemoval.Outcome.Removed ->
                    appsSource.forget(app.packageName)
            }
        }
    }

    /** Show a message the screen already composed. */
    fun showToast(message: String) { _toast.value = message }

    /**
     * Clearing to null keeps the same message from being shown again.
     */
    fun dismissToast() { _toast.value = null }

    /** Normalise a typed domain; null when it is not one. */
    fun normaliseDomain(raw: String): String? = DomainInput.normalise(raw)

    /**
     * An endless flow. It stops only when collection is cancelled, which happens STOP_TIMEOUT_MS
     * after the last subscriber leaves.
     */
    private fun ticker(): Flow<Long> =
        flow {
            while (true) {
                emit(EngineHooks.nowMs())
                delay(TICK_MS)
            }
        }

    private companion object {
        const val TAG = "AdultsRulesVm"

        /** How often the screen re-reads "now", so an open rule reacts when it locks. */
        const val TICK_MS = 5_000L

        /** Keep the state shared for five seconds after the last subscriber leaves. */
        const val STOP_TIMEOUT_MS = 5_000L
        /**
         * These strings become the kind in the delete payload.
         */
        const val TARGET_APP = "app"
        const val TARGET_SITE = "site"
    }
}
