/*
 * Asks the backend for store info on packages targeted by active rules but not installed, and
 * records each answer in the cache. refreshIfDue is throttled through the shared lastRunMs. It
 * builds a capped, de-duplicated batch of packages, makes one API call and records every returned
 * app. Any exception is logged and dropped.
 */
package com.obtalio.adults.sync

import android.util.Log
import com.obtalio.adults.data.StoreInfoCache
import com.obtalio.adults.network.AdultsApi
import com.obtalio.adults.network.StoreInfoRequest
import com.obtalio.core.data.repo.InstalledAppsRepository
import com.obtalio.core.data.repo.RulesRepository
import com.obtalio.core.engine.spi.EngineHooks
import com.obtalio.core.network.ApiCall
import com.obtalio.core.network.ApiResult
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Asks the backend for store info on the apps named by the active rules that
 * are not installed, and records the answers in the cache. Best-effort.
 */
@Singleton
class StoreInfoFetcher @Inject constructor(
    private val api: AdultsApi,
    private val rules: RulesRepository,
    private val installedApps: InstalledAppsRepository,
    private val cache: StoreInfoCache,
) {
    /** Start time of the last run; runs are at least RUN_EVERY_MS apart. */
    @Volatile private var lastRunMs: Long = 0L

    @Suppress("TooGenericExceptionCaught", "SwallowedException")
    suspend fun refreshIfDue() {
        val now = EngineHooks.nowMs()
        // Zero means no run yet. A negative gap also lets a run through. For example, with the
        // last run at 10,000, a call at 50,000 returns, while one at 70,000 runs.
        if (lastRunMs != 0L && now - lastRunMs in 0L until RUN_EVERY_MS) return
        // The time is stamped before the work, so a failed or empty run still delays the next one.
        lastRunMs = now
        try {
            val installed = installedApps.listPackages()
            // Site rules are skipped. distinct comes before needsAsking, so each package is
            // checked once, and at most 50 are sent.
            val toAsk = rules.listActive()
                .asSequence()
                .filter { it.kind != "block_site" && it.target !in installed }
                .map { it.target }
                .distinct()
                .filter { cache.needsAsking(it, now) }
                .take(MAX_PER_CALL)
                .toList()
            if (toAsk.isEmpty()) return

            when (val result = ApiCall.execute { api.storeInfo(StoreInfoRequest(toAsk)) }) {
                is ApiResult.Success -> result.value.apps.forEach {
                    // Every record gets the same run start time.
                    cache.record(it.packageName, it.found, it.pending, it.nameAr, it.nameEn, it.icon, now)
                }
                else -> Log.d(TAG, "store info: $result")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Could not ask for store names", e)
        }
    }

    private companion object {
        const val TAG = "AdultsStoreInfo"
        const val RUN_EVERY_MS = 60_000L
        const val MAX_PER_CALL = 50
    }
}
