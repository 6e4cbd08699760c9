/*
 * Builds study and sleep updates as a copied settings row plus a patch holding only that mode's
 * fields. Apps go into the row through JsonPackages.encode and into the patch as a sorted list.
 * Because the list is sorted, the patch order does not depend on set iteration.
 */
package com.obtalio.adults.ui.modes

import com.obtalio.core.data.JsonPackages
import com.obtalio.core.data.db.entity.ModeSettingsEntity
import com.obtalio.core.network.dto.ModesPatch
import com.obtalio.core.network.dto.SleepModePatch
import com.obtalio.core.network.dto.StudyModePatch

object ModeSettingsWrites {

    /**
     * copy leaves every sleep and other settings field unchanged.
     */
    fun study(
        current: ModeSettingsEntity,
        durationMin: Int,
        apps: Set<String>,
    ): ModeSettingsWrite = ModeSettingsWrite(
        settings = current.copy(
            studyDurationMin = durationMin,
            studyApps = JsonPackages.encode(apps),
        ),
        patch = ModesPatch(study = StudyModePatch(durationMin, apps.sorted())),
    )

    /**
     * Unlike the study patch, this one also carries the current row's tz. Start and end minutes
     * may be null and pass through unchanged.
     */
    fun sleep(
        current: ModeSettingsEntity,
        enabled: Boolean,
        startMin: Int?,
        endMin: Int?,
        apps: Set<String>,
    ): ModeSettingsWrite = ModeSettingsWrite(
        settings = current.copy(
            sleepEnabled = enabled,
            sleepStartMin = startMin,
            sleepEndMin = endMin,
            sleepApps = JsonPackages.encode(apps),
        ),
        patch = ModesPatch(
            sleep = SleepModePatch.of(enabled, startMin, endMin, apps.sorted()),
            tz = current.tz,
        ),
    )
}
