/*
 * Carries the study, sleep, strict and custom mode settings between the device and the server. In
 * a patch, a null part leaves the stored one alone. The sleep schedule and custom-mode windows use
 * WireMinute for their start and end minutes, so an explicit null can clear a stored minute. A
 * plain Int? would be left out when null and could not say that. PolicyModes is the full set the
 * server answers with, and CustomModeDto links the server's id to the device's clientId.
 */
package com.obtalio.core.network.dto

import kotlinx.serialization.Serializable

/** `PATCH modes`: each non-null part replaces the stored one; [tz] is the sleep schedule's zone. */
@Serializable
data class ModesPatch(
    val study: StudyModePatch? = null,
    val sleep: SleepModePatch? = null,
    val strict: StrictModePatch? = null,
    val tz: String? = null,
)

/**
 * Both fields are required, so a study patch always sets the duration and the whole app list
 * together.
 */
@Serializable
data class StudyModePatch(val durationMin: Int, val apps: List<String>)

/** Start and end are always sent, an explicit null clearing the stored minute. */
@Serializable
data class SleepModePatch(
    val enabled: Boolean,
    val startMin: WireMinute?,
    val endMin: WireMinute?,
    val apps: List<String>,
) {
    companion object {
        /**
         * Wraps each minute in WireMinute even when it is null, so both ends are always written.
         * For example, of(true, null, 420, apps) sends startMin as null, which clears the stored
         * start, and endMin as 420, which is 07:00.
         */
        fun of(enabled: Boolean, startMin: Int?, endMin: Int?, apps: List<String>): SleepModePatch =
            SleepModePatch(enabled, WireMinute.of(startMin), WireMinute.of(endMin), apps)
    }
}

@Serializable
data class StrictModePatch(val durationMinutes: Int)

/** The account's mode settings, in the policy and as the answer to [ModesPatch]. */
@Serializable
data class PolicyModes(
    val study: Study,
    val sleep: Sleep,
    val strict: Strict,
    val custom: List<CustomModeDto> = emptyList(),
) {
    @Serializable
    data class Study(val durationMin: Int, val apps: List<String>)

    /**
     * The answer always carries tz and apps; startMin and endMin read as null when no minute is
     * stored or the field is absent.
     */
    @Serializable
    data class Sleep(
        val tz: String,
        val enabled: Boolean,
        val startMin: Int? = null,
        val endMin: Int? = null,
        val apps: List<String>,
    )

    @Serializable
    data class Strict(val durationMin: Int)
}

/**
 * `POST modes/custom`, keyed by the device's [clientId]. A [mandatory] mode is held for
 * [commitSeconds] from [commitStartedAt]; [clientClockAt] is the device's clock when it was built.
 */
@Serializable
data class CustomModeCreate(
    val clientId: String,
    val name: String,
    val icon: String,
    val durationMin: Int,
    val apps: List<String>,
    val windowStartMin: Int? = null,
    val windowEndMin: Int? = null,
    val mandatory: Boolean? = null,
    val commitSeconds: Long? = null,
    val commitStartedAt: String? = null,
    val clientClockAt: String? = null,
)

/** `PATCH modes/custom/{clientId}`: null fields are left out; a [WireMinute] is always sent. */
@Serializable
data class CustomModePatch(
    val name: String? = null,
    val icon: String? = null,
    val durationMin: Int? = null,
    val targetApps: List<String>? = null,
    val windowStartMin: WireMinute? = null,
    val windowEndMin: WireMinute? = null,
    val mandatory: Boolean? = null,
    val mandatoryMinDurationSec: Long? = null,
    val clientUpdatedAt: String? = null,
    val windowTz: String? = null,
)

/** A custom mode as the server holds it: its own [id] and the device's [clientId]. */
@Serializable
data class CustomModeDto(
    val clientId: String,
    val id: String,
    val name: String,
    val icon: String,
    val durationMin: Int,
    val apps: List<String>,
    val windowStartMin: Int? = null,
    val windowEndMin: Int? = null,
    val mandatory: Boolean = false,
    val lockedUntil: String? = null,
)
