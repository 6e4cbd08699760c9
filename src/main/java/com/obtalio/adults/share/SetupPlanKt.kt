@file:JvmName("SetupPlanKt")

package com.obtalio.adults.share

/** How many entries this file holds for one part. */
fun SetupFile.count(part: SetupPart): Int = when (part) {
    SetupPart.APPS -> apps.size
    SetupPart.SITES -> sites.size
    // Study and Sleep each count one, as in SetupPlan.count; null modes count zero.
    SetupPart.MODES -> (modes?.custom?.size ?: 0) +
        (if (modes?.study != null) 1 else 0) + (if (modes?.sleep != null) 1 else 0)
    SetupPart.FACTORS -> factors.size
}

/**
 * The file as it stands once only [parts] go in: everything else emptied.
 */
fun SetupFile.only(parts: Set<SetupPart>): SetupFile = copy(
    apps = if (SetupPart.APPS in parts) apps else emptyList(),
    sites = if (SetupPart.SITES in parts) sites else emptyList(),
    modes = if (SetupPart.MODES in parts) modes else null,
    factors = if (SetupPart.FACTORS in parts) factors else emptyList(),
)
