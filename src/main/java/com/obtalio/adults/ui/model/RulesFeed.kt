package com.obtalio.adults.ui.model

import android.app.usage.UsageStatsManager
import android.content.Context
import android.util.Log
import com.obtalio.adults.data.StoreInfoCache
import com.obtalio.core.data.db.entity.ModeSettingsEntity
import com.obtalio.core.data.db.entity.RuleEntity
import com.obtalio.core.data.locale.AppLocales
import com.obtalio.core.data.repo.ModeSettingsRepository
import com.obtalio.core.data.repo.RulesRepository
import com.obtalio.core.data.repo.UsageRepository
import com.obtalio.core.engine.limit.UsageLedger
import com.obtalio.core.engine.spi.EngineHooks
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow

/**
 * The single, screen-agnostic source of the caregiver's rules.
 *
 * Every screen reads the same Room flows and the same [UsageLedger] through this
 * feed, so live limits stay current wherever the caregiver is.
 */
@Singleton
class RulesFeed @Inject constructor(
    private val rules: RulesRepository,
    private val apps: InstalledAppsSource,
    private val modes: ModeSettingsRepository,
    private val usage: UsageRepository,
    private val names: RememberedAppNames,
    private val store: StoreInfoCache,
    @ApplicationContext private val context: Context,
) {
    // A missing usage stats service just leaves usage as zero. Any failure must
    // not cost the caregiver their rules.
    init {
        try {
            context.getSystemService(UsageStatsManager::class.java)?.let { UsageLedger.init(it) }
        } catch (e: Exception) {
            Log.w(TAG, "No usage stats service on this device", e)
        }
    }

    /**
     * combine waits until all five sources have emitted once, then rebuilds on any change; the
     * ticker refreshes used minutes and drops ended blocks every TICK_MS even when no data
     * changes.
     */
    fun observe(): Flow<List<RuleUi>> = combine(
        rules.observeActive(),
        apps.observeApps(),
        modes.observe(),
        ticker(),
        store.version, // store info updates refresh the list too
    ) { rules, apps, settings, _, _ ->
        join(rules, apps, settings ?: ModeSettingsEntity())
    }

    /** Today's rollup, live: each tick re-reads usage and the day's block count. */
    fun observeDayTotals(): Flow<DayTotals> = combine(
        modes.observe(),
        apps.observeApps(),
        ticker(),
    ) { settings, apps, _ ->
        totals(settings ?: ModeSettingsEntity(), apps.mapTo(HashSet()) { it.packageName })
    }

    /**
     * Errors are caught here rather than inside combine so the flow is not cancelled; the screen
     * gets empty totals instead.
     */
    private suspend fun totals(settings: ModeSettingsEntity, launchable: Set<String>): DayTotals = try {
        val now = EngineHooks.nowMs()
        val used = UsageLedger.todayByPackage(now, settings.tz)
        // Logged block attempts are looked up by the same zone's day key as the ledger, so both
        // describe one local day.
        val logged = usage.forDay(UsageLedger.dayKey(now, settings.tz))
        DayTotals(
            screenMinutes = ScreenTime.todayMinutes(
                ledger = used,
                nowMs = now,
                startOfDayMs = UsageLedger.startOfDayMillis(now, settings.tz),
            ),
            opens = TodayOpens.total(
                opens = UsageLedger.todayOpensByPackage(now, settings.tz),
                launchable = launchable,
                self = context.packageName,
            ),
            blockedAttempts = logged.sumOf { it.blockedAttempts },
        )
    } catch (e: Exception) {
        Log.e(TAG, "Could not read today's totals", e)
        DayTotals()
    }

    /** Joins rules with the installed apps for display, dropping blocks that have ended. */
    private fun join(rules: List<RuleEntity>, apps: List<AppUi>, settings: ModeSettingsEntity): List<RuleUi> {
        val byPackage = apps.associateBy { it.packageName }
        val now = EngineHooks.nowMs()
        // Remember the names of apps behind rules; domains map to nothing.
        names.remember(
            RuleAppNames.worthRemembering(rules.filter { it.kind != "block_site" }.map { it.target }) { byPackage[it]?.label },
        )
        // The flag given to store.nameOf is true only when the active locale is exactly "en".
        val english = AppLocales.active == "en"
        return rules
            .map { rule ->
                val isWeb = rule.kind == "block_site"
                val app = if (isWeb) null else byPackage[rule.target]
                val isLimit = rule.kind == "limit_app"
                RuleUi(
                    id = rule.id,
                    target = rule.target,
                    label =
                        if (isWeb) {
                            rule.target
                        } else {
                            RuleAppNames.label(
                                target = rule.target,
                                installedLabel = app?.label,
                                rememberedName = names.nameOf(rule.target) ?: store.nameOf(rule.target, english),
                            )
                        },
                    // A deleted app still has a store icon; only a domain has no app
                    // and so never shows one.
                    iconPng = app?.iconPng ?: if (isWeb) null else store.iconOf(rule.target),
                    isSite = isWeb,
                    isLimit = isLimit,
                    minutesPerDay = if (isLimit) rule.minutesPerDay else null,
                    usedMinutes = if (isLimit) usedMinutes(rule.target, now, settings.tz) else 0,
                    mandatory = rule.mandatory,
                    lockedUntilMs = rule.lockedUntilServer,
                    blockUntilMs = rule.blockUntilServer,
                    lifetime = rule.lifetime,
                    installed = isWeb || app != null,
                    windowStartMin = rule.windowStartMin.takeIf { rule.kind == "block_app" },
                    windowEndMin = rule.windowEndMin.takeIf { rule.kind == "block_app" },
                )
            }
            .filterNot { it.isEndedBlock(now) } // a block with an end time auto-lifts
            .sortedWith(RuleAppNames.ORDER)
    }

    /**
     * Caught per rule so one unreadable app does not fail the whole join.
     */
    private fun usedMinutes(pkg: String, nowMs: Long, zoneId: String): Int = try {
        UsageLedger.usedMinutesToday(pkg, nowMs, zoneId)
    } catch (e: Exception) {
        Log.w(TAG, "Could not read usage for $pkg", e)
        0 // one app's unreadable usage counts as none
    }

    /**
     * Emits at once, then every TICK_MS; the loop ends only when the collector is cancelled,
     * because delay is cancellable. Each collector runs its own loop.
     */
    private fun ticker() = flow { while (true) { emit(EngineHooks.nowMs()); delay(TICK_MS) } }

    private companion object {
        const val TAG = "AdultsRulesFeed"

        /** How often live usage is refreshed. */
        const val TICK_MS = 5_000L
    }
}
