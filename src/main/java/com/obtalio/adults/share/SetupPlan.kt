package com.obtalio.adults.share

/**
 * What applying a read setup file would add here, with counts of what is already present.
 * `dropped` (malformed input) rides separately, on `SetupRead.Ok`.
 */
data class SetupPlan(
    val apps: List<SetupApp> = emptyList(),
    val sites: List<String> = emptyList(),
    val customModes: List<SetupCustomMode> = emptyList(),
    /** A Study mode worth merging — null when the file has none, or it'd change nothing. */
    val study: SetupStudy? = null,
    val sleep: SetupSleep? = null,
    val factors: List<String> = emptyList(),
    /** What the file held for a part but the plan dropped as already present. */
    val alreadyHad: Map<SetupPart, Int> = emptyMap(),
) {
    /**
     * Only the planned lists count here; alreadyHad entries never make a plan non-empty.
     */
    fun isEmpty(): Boolean = SetupPart.entries.all { count(it) == 0 }

    fun count(part: SetupPart): Int = when (part) {
        SetupPart.APPS -> apps.size
        SetupPart.SITES -> sites.size
        // Study and Sleep each add one mode.
        SetupPart.MODES -> customModes.size + (if (study != null) 1 else 0) + (if (sleep != null) 1 else 0)
        SetupPart.FACTORS -> factors.size
    }

    companion object {
        /**
         * Plans importing [parts] of [file]: only what [current] doesn't have yet, with app rules
         * and custom modes capped by what's left of [MAX_APP_RULES] and [MAX_CUSTOM_MODES].
         */
        fun of(file: SetupFile, current: SetupCurrent, parts: Set<SetupPart>): SetupPlan {
            val alreadyHad = mutableMapOf<SetupPart, Int>()

            val apps = if (SetupPart.APPS in parts) {
                val fresh = file.apps.filter { it.packageName !in current.appTargets }
                // Counts only entries already present; fresh ones cut by the cap below are counted
                // nowhere. With 490 existing targets and 20 fresh, take gets 10.
                alreadyHad[SetupPart.APPS] = file.apps.size - fresh.size
                // Cap by what's left of the budget, not a flat MAX_APP_RULES.
                fresh.take((MAX_APP_RULES - current.appTargets.size).coerceAtLeast(0))
            } else emptyList()

            val sites = if (SetupPart.SITES in parts) {
                val fresh = file.sites.filter { it !in current.siteTargets }
                alreadyHad[SetupPart.SITES] = file.sites.size - fresh.size
                fresh
            } else emptyList()

            var customModes = emptyList<SetupCustomMode>()
            var study: SetupStudy? = null
            var sleep: SetupSleep? = null
            if (SetupPart.MODES in parts) {
                val modes = file.modes
                // Custom modes are matched by SetupFiles.modeKey of the name, not the raw name.
                val freshModes = modes?.custom.orEmpty()
                    .filter { SetupFiles.modeKey(it.name) !in current.modeKeys }
                // Same kind of budget as apps, over MAX_CUSTOM_MODES.
                customModes = freshModes.take((MAX_CUSTOM_MODES - current.modeKeys.size).coerceAtLeast(0))
                // Study only when the current one has no apps and the file's has some.
                study = modes?.study?.takeIf { current.studyAppsEmpty && it.apps.isNotEmpty() }
                // Sleep only when it isn't enabled here yet.
                sleep = modes?.sleep?.takeUnless { current.sleepEnabled }

                // Custom modes known by key, plus Study and Sleep the file has but the plan
                // skipped. File with 5 custom (2 known), a skipped Study and no Sleep gives 3.
                val hadOfModes = (modes?.custom?.size ?: 0) - freshModes.size +
                    (modes?.study?.let { if (study == null) 1 else 0 } ?: 0) +
                    (modes?.sleep?.let { if (sleep == null) 1 else 0 } ?: 0)
                alreadyHad[SetupPart.MODES] = hadOfModes
            }

            val factors = if (SetupPart.FACTORS in parts) {
                val fresh = file.factors.filter { it !in current.enabledFactors }
                alreadyHad[SetupPart.FACTORS] = file.factors.size - fresh.size
                fresh
            } else emptyList()

            return SetupPlan(apps, sites, customModes, study, sleep, factors, alreadyHad)
        }

        /** Most custom modes there may be once an import is applied. */
        const val MAX_CUSTOM_MODES = 24

        /** Most app targets there may be once an import is applied, existing ones included. */
        const val MAX_APP_RULES = 500
    }
}
