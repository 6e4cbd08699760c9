package com.obtalio.core.engine.model

import com.obtalio.core.engine.mode.WeeklyWindow
import java.util.TimeZone

/**
 * The mode settings the engine resolves kiosks from.
 *
 * @property timeZoneId The user's zone.
 * @property sleepEnabled Whether the sleep window is on.
 * @property sleepStartMin Minute of the day the sleep window opens.
 * @property sleepEndMin Minute of the day the sleep window closes.
 * @property sleepApps The apps allowed during sleep.
 * @property studyApps The apps a Study session allows by default.
 * @property sleepZoneId The zone the sleep window is judged in.
 * @property customWindows The custom modes that run on a schedule.
 */
data class ModeSettingsSnapshot(
    val timeZoneId: String = TimeZone.getDefault().id,
    val sleepEnabled: Boolean = false,
    val sleepStartMin: Int = 0,
    val sleepEndMin: Int = 0,
    val sleepApps: Set<String> = emptySet(),
    val studyApps: Set<String> = emptySet(),
    val sleepZoneId: String = timeZoneId,
    val customWindows: List<WeeklyWindow> = emptyList(),
)
