package com.obtalio.adults.ui.modes

import com.obtalio.adults.ui.model.AppUi
import com.obtalio.core.engine.model.SessionSnapshot

/** UI state of the modes screen. */
data class ModesUiState(
    val loading: Boolean = true,
    val zone: String = "Africa/Cairo",
    /** Current wall-clock time in milliseconds. */
    val nowMs: Long = 0L,
    /** The current session, or null when there is none. */
    val session: SessionSnapshot? = null,
    val sessionDurationMs: Long = 0L,
    // Study
    val studyDurationMin: Int = 60,
    val studyApps: List<AppUi> = emptyList(),
    // Strict
    val strictDurationMin: Int = 30,
    // Sleep
    val sleepEnabled: Boolean = false,
    val sleepStartMin: Int? = null,
    val sleepEndMin: Int? = null,
    val sleepApps: List<AppUi> = emptyList(),
    val sleepActive: Boolean = false,
    /** Time the active Sleep window ends, or null. */
    val sleepEndsAtMs: Long? = null,
    // Custom modes
    val customModes: List<CustomModeUi> = emptyList(),
    val allApps: List<AppUi> = emptyList(),
    // Capability
    val callScreeningHeld: Boolean = false,
    val dndGranted: Boolean = false,
)
