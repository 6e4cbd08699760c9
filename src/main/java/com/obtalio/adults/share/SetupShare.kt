/*
 * Builds a portable snapshot of the device's rules, study, sleep and custom modes and enabled
 * factors, and writes a parsed plan of those same parts back through the repositories. export
 * reads the rules feed, mode settings, custom modes and factor terms into a SetupFile. current
 * gathers what already exists into hash sets, so a parsed setup can be checked against them. apply
 * walks a SetupPlan in a fixed order (apps, sites, study, sleep, custom modes, factors) and counts
 * successful writes per part. Each write goes through attempt, so a failing entry is logged and
 * skipped instead of ending the import.
 */
package com.obtalio.adults.share

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.obtalio.adults.data.FactorTermsRepository
import com.obtalio.adults.data.ModeTermsRepository
import com.obtalio.adults.ui.model.RulesFeed
import com.obtalio.adults.ui.modes.CustomModeWrites
import com.obtalio.adults.ui.modes.ModeSettingsWrites
import com.obtalio.adults.ui.rules.FactorSet
import com.obtalio.adults.ui.rules.RuleCreate
import com.obtalio.adults.ui.rules.RuleCreates
import com.obtalio.core.data.JsonPackages
import com.obtalio.core.data.db.entity.ModeSettingsEntity
import com.obtalio.core.data.prefs.DeviceProtectedPrefs
import com.obtalio.core.data.repo.CustomModesRepository
import com.obtalio.core.data.repo.ModeSettingsRepository
import com.obtalio.core.data.repo.RulesRepository
import com.obtalio.core.engine.spi.EngineHooks
import com.obtalio.core.network.Instants
import com.obtalio.core.network.dto.ModesPatch
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json

/**
 * Exports and applies a shareable setup.
 */
@Singleton
class SetupShare @Inject constructor(
    private val rules: RulesRepository,
    private val rulesFeed: RulesFeed,
    private val customModes: CustomModesRepository,
    private val modeSettings: ModeSettingsRepository,
    private val modeTerms: ModeTermsRepository,
    private val factorTerms: FactorTermsRepository,
    private val json: Json,
    @ApplicationContext private val context: Context
) {

    /** Snapshot of the device's current setup, ready to encode. */
    suspend fun export(): SetupFile {
        // first() takes only the feed's current emission, so export is a one-shot snapshot rather
        // than a subscription.
        val rows = rulesFeed.observe().first()
        val settings = modeSettings.currentOrDefault()
        // Non-site rows become apps. A label that is blank or equal to the package is dropped. A
        // limit keeps only its minutes and a block keeps only its window: a limit rule with 30
        // minutes exports minutesPerDay 30 and null window bounds.
        val apps = rows.filter { !it.isSite }.map { rule ->
            SetupApp(
                packageName = rule.target,
                kind = if (rule.isLimit) SetupApp.KIND_LIMIT else SetupApp.KIND_BLOCK,
                name = rule.label.takeIf { it.isNotBlank() && it != rule.target },
                minutesPerDay = rule.minutesPerDay.takeIf { rule.isLimit },
                windowStartMin = rule.windowStartMin.takeIf { !rule.isLimit },
                windowEndMin = rule.windowEndMin.takeIf { !rule.isLimit }
            )
        }
        // Package lists are sorted, so the same setup exports in the same order whatever order
        // storage returns.
        val studyApps = JsonPackages.decode(settings.studyApps).sorted()
        // Sleep is exported only when it is enabled and both bounds are set. Otherwise it is null,
        // even if sleep apps are stored.
        val sleep = if (settings.sleepEnabled && settings.sleepStartMin != null && settings.sleepEndMin != null) SetupSleep(
            startMin = settings.sleepStartMin,
            endMin = settings.sleepEndMin,
            apps = JsonPackages.decode(settings.sleepApps).sorted()
        ) else null
        // The timestamp comes from EngineHooks.nowMs, the same clock the writes below use.
        val exportedAt = Instants.format(EngineHooks.nowMs())
        val sites = rows.filter { it.isSite }.map { it.target }
        // Study is exported only when it has at least one app. A duration with no apps is not
        // exported.
        val study = studyApps.takeIf { it.isNotEmpty() }?.let {
            SetupStudy(settings.studyDurationMin, it)
        }
        val custom = customModes.all().map {
            SetupCustomMode(
                name = it.name,
                icon = it.icon,
                durationMin = it.durationMin,
                apps = JsonPackages.decode(it.apps).sorted(),
                windowStartMin = it.windowStartMin,
                windowEndMin = it.windowEndMin
            )
        }
        // Only enabled factors are exported, by factor name.
        val factors = factorTerms.observeAll().first().filter { it.enabled }.map { it.factor }
        return SetupFile(
            exportedAt = exportedAt,
            apps = apps,
            sites = sites,
            modes = SetupModes(study, sleep, custom),
            factors = factors
        )
    }

    /** The time zone from the current mode settings. */
    suspend fun zone(): String = modeSettings.currentOrDefault().tz

    /**
     * What the device already has, keyed to match a parsed setup.
     */
    suspend fun current(): SetupCurrent {
        // Unlike export, this reads active rules straight from the repository rather than from the
        // rules feed.
        val rows = rules.listActive()
        val settings = modeSettings.currentOrDefault()
        // Rows whose targetType is neither constant fall into neither set.
        return SetupCurrent(
            appTargets = rows.filter { it.targetType == TARGET_APP }.map { it.target }.toHashSet(),
            siteTargets = rows.filter { it.targetType == TARGET_SITE }.map { it.target }.toHashSet(),
            modeKeys = customModes.all().map { SetupFiles.modeKey(it.name) }.toHashSet(),
            enabledFactors = factorTerms.observeAll().first()
                .filter { it.enabled }.map { it.factor }.toHashSet(),
            // Whether sleep is on, and whether study has no apps set.
            sleepEnabled = settings.sleepEnabled,
            studyAppsEmpty = JsonPackages.decode(settings.studyApps).isEmpty()
        )
    }

    /**
     * Writes each entry of [plan] under [term]. An app limit without minutes is skipped.
     *
     * Returns how many entries were added per part.
     */
    suspend fun apply(plan: SetupPlan, term: ImportTerm): ImportResult {
        // A part with no successful write gets no entry at all, rather than a zero.
        val counts = mutableMapOf<SetupPart, Int>()
        // The zone is read once and shared by app blocks and custom modes.
        val zone = modeSettings.currentOrDefault().tz

        // Only a successful write raises the count for its part.
        fun count(part: SetupPart, added: Boolean) {
            if (added) counts[part] = (counts[part] ?: 0) + 1
        }

        for (app in plan.apps) {
            // A fresh RuleCreates per entry gives each rule the clock, elapsed time and boot count
            // at the moment it is built.
            val creates = creates()

            val create = if (app.isLimit) {
                // A limit with null minutes skips to the next app and is not counted.
                val minutes = app.minutesPerDay ?: continue
                // A limit is committed only for a Days term. A null commitDays becomes 0.
                creates.limit(app.packageName, minutes, term is ImportTerm.Days, term.commitDays ?: 0)
            } else {
                // A block uses the term's blockTerm, and the app's hours are read in the settings
                // zone.
                creates.blockApp(app.packageName, term.blockTerm, app.hours, zone)
            }

            count(SetupPart.APPS, writeRule(create))
        }

        for (site in plan.sites) {
            val create = creates().blockSite(site, term.blockTerm)
            count(SetupPart.SITES, writeRule(create))
        }

        // Study and sleep each add at most one to MODES.
        plan.study?.let { count(SetupPart.MODES, writeStudy(it)) }

        plan.sleep?.let { count(SetupPart.MODES, writeSleep(it)) }

        for (mode in plan.customModes) {
            count(SetupPart.MODES, writeCustomMode(mode, term, zone))
        }

        for (factor in plan.factors) {
            count(SetupPart.FACTORS, writeFactor(factor, term))
        }

        return ImportResult(counts)
    }

    /**
     * Reads the current device clock, SystemClock.elapsedRealtime and the boot count from
     * device-protected prefs.
     */
    private fun creates(): RuleCreates = RuleCreates(
        json = json,
        nowMs = EngineHooks.nowMs(),
        elapsedMs = SystemClock.elapsedRealtime(),
        bootCount = DeviceProtectedPrefs.bootCount(context)
    )

    /**
     * The entity's createdAt is passed as device time, so the queued mutation carries the same
     * time as the row.
     */
    private suspend fun writeRule(create: RuleCreate): Boolean =
        attempt("rule ${create.entity.target}") {
            rules.createLocal(
                rule = create.entity,
                kind = create.mutationKind,
                payloadJson = create.payload,
                deviceTime = create.entity.createdAt
            )
        }

    /**
     * New settings are derived from the settings current at write time, then saved together with
     * their patch.
     */
    private suspend fun writeStudy(study: SetupStudy): Boolean = attempt("study") {
        val write = ModeSettingsWrites.study(
            current = modeSettings.currentOrDefault(),
            durationMin = study.durationMin,
            apps = study.apps.toSet()
        )
        saveModes(write.settings, write.patch)
    }

    private suspend fun writeSleep(sleep: SetupSleep): Boolean = attempt("sleep") {
        // Settings are re-read here so that a study write made just before is included.
        val current = modeSettings.currentOrDefault()
        // A sleep schedule that is already on is left as it is.
        if (!current.sleepEnabled) {
            val write = ModeSettingsWrites.sleep(
                current = current,
                enabled = true,
                startMin = sleep.startMin,
                endMin = sleep.endMin,
                apps = sleep.apps.toSet()
            )
            saveModes(write.settings, write.patch)
        }
    }

    private suspend fun saveModes(
        settings: ModeSettingsEntity,
        patch: ModesPatch
    ) {
        // Every mode change is queued with kind "patch_modes" and the patch encoded as JSON.
        modeSettings.saveLocal(
            settings = settings,
            kind = "patch_modes",
            payloadJson = json.encodeToString(ModesPatch.serializer(), patch),
            deviceTime = EngineHooks.nowMs()
        )
    }

    private suspend fun writeCustomMode(
        mode: SetupCustomMode,
        term: ImportTerm,
        zone: String
    ): Boolean = attempt("mode ${mode.name}") {
        // A random UUID is the client id shared by the mode term and the new row.
        val id = UUID.randomUUID().toString()
        val build = CustomModeWrites.build(
            json = json,
            clientId = id,
            existing = null,
            name = mode.name,
            icon = mode.icon,
            durationMin = mode.durationMin,
            packages = mode.apps,
            windowStartMin = mode.windowStartMin,
            windowEndMin = mode.windowEndMin,
            commitDays = term.commitDays,
            startMs = EngineHooks.nowMs(),
            wallMs = System.currentTimeMillis(),
            zone = zone
        )
        // The new row is saved inside modeTerms.together, keyed by the same id as the term.
        modeTerms.together(id, build.term) {
            customModes.saveNew(build.row, build.createBody, build.row.createdAt)
        }
    }

    private suspend fun writeFactor(factor: String, term: ImportTerm): Boolean =
        attempt("factor $factor") {
            // One timestamp serves as both the factor's write time and the device time of the
            // local save.
            val deviceTime = EngineHooks.nowMs()
            // Each imported factor is switched on under the term's blockTerm.
            val write = FactorSet.of(json, factor, enabled = true, term = term.blockTerm, nowMs = deviceTime)
            factorTerms.setLocal(write.entity, write.payload, deviceTime)
        }

    /**
     * Runs one write. A failure is logged and reported as false, so the rest of the
     * import goes on.
     */
    private suspend fun attempt(what: String, write: suspend () -> Unit): Boolean = try {
        write()
        true
    } catch (e: CancellationException) {
        // CancellationException is an Exception, so it must be caught first and rethrown.
        // Otherwise cancelling the coroutine would be logged and counted as an ordinary failure.
        throw e
    } catch (e: Exception) {
        Log.e(TAG, "Could not import $what", e)
        false
    }

    private companion object {
        /**
         * Log tag for failed imports.
         */
        const val TAG = "AdultsSetupShare"
        /**
         * Matched against a rule row's targetType in current.
         */
        const val TARGET_APP = "app"
        const val TARGET_SITE = "site"
    }
}
