package com.obtalio.adults.share

/**
 * The receiver's existing rules, by identifier.
 */
data class SetupCurrent(
    /** App packages already targeted by rules. */
    val appTargets: Set<String>,
    /** Sites already targeted by rules. */
    val siteTargets: Set<String>,
    /** Keys ([SetupFiles.modeKey]) of the existing custom modes. */
    val modeKeys: Set<String>,
    /** Names of enabled factors. */
    val enabledFactors: Set<String>,
    /** Whether sleep blocking is enabled. */
    val sleepEnabled: Boolean,
    /** True when the receiver has no study apps. */
    val studyAppsEmpty: Boolean,
)
