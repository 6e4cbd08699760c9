/*
 * Turns the custom-mode editor's inputs into three things: a local row, an optional mandatory
 * commitment term, and a JSON create body. All three are built from the same window and commitment
 * values. A commitment exists only with a storable window and a positive day count.
 */
package com.obtalio.adults.ui.modes

import com.obtalio.adults.data.ModeTermEntity
import com.obtalio.adults.sync.SnapshotWindows
import com.obtalio.adults.ui.rules.BlockHours
import com.obtalio.adults.ui.rules.WindowedTerm
import com.obtalio.core.data.JsonPackages
import com.obtalio.core.data.db.entity.CustomModeEntity
import com.obtalio.core.network.Instants
import com.obtalio.core.network.dto.CustomModeCreate
import kotlinx.serialization.json.Json

object CustomModeWrites {

    private const val SECONDS_PER_DAY = 24L * 60 * 60

    fun build(
        json: Json,
        clientId: String,
        existing: CustomModeEntity?,
        name: String,
        icon: String,
        durationMin: Int,
        packages: List<String>,
        windowStartMin: Int?,
        windowEndMin: Int?,
        commitDays: Int?,
        startMs: Long,
        wallMs: Long,
        zone: String,
    ): CustomModeWrite {
        val window = SnapshotWindows.storableModeWindow(windowStartMin, windowEndMin)

        // Multiplying by the Long constant keeps the result Long, so 3 days gives 259200 seconds.
        // Null, zero or negative days, or no storable window, give null and no term.
        val commitSeconds = commitDays
            ?.takeIf { window != null && it > 0 }
            ?.let { it * SECONDS_PER_DAY }
        // WindowedTerm.endsAtMs sets the lock end from the start, the term length, the window as
        // BlockHours and the zone. The window is never null here, because commitSeconds requires
        // it.
        val commitEntity = commitSeconds?.let {
            ModeTermEntity(
                clientId = clientId,
                mandatory = true,
                lockedUntilMs = WindowedTerm.endsAtMs(
                    startMs, it, window?.let { w -> BlockHours(w.startMin, w.endMin) }, zone,
                ),
            )
        }
        // Without a term, the committed flag, seconds and start stamp in the DTO are all null. The
        // flag is never false.
        val commitSecondsDto = commitEntity?.let { commitSeconds }
        val commitStartedAtDto = commitEntity?.let { Instants.format(startMs) }

        // When editing, serverId, createdAt and syncState come from the existing row. A new row
        // gets wallMs and pending_create instead. The row stores apps as a set with duplicates
        // dropped, while the DTO sends the list as given.
        val entity = CustomModeEntity(
            clientId = clientId,
            serverId = existing?.serverId,
            name = name,
            icon = icon,
            durationMin = durationMin,
            apps = JsonPackages.encode(packages.toSet()),
            createdAt = existing?.createdAt ?: wallMs,
            syncState = existing?.syncState ?: "pending_create",
            windowStartMin = window?.startMin,
            windowEndMin = window?.endMin,
        )
        // The term start instant fills both trailing timestamp fields.
        val dto = CustomModeCreate(
            clientId,
            name,
            icon,
            durationMin,
            packages,
            window?.startMin,
            window?.endMin,
            commitEntity?.let { true },
            commitSecondsDto,
            commitStartedAtDto,
            commitStartedAtDto,
        )
        return CustomModeWrite(
            window = window,
            commitSeconds = commitSeconds,
            stamp = commitStartedAtDto,
            term = commitEntity,
            row = entity,
            createBody = json.encodeToString(CustomModeCreate.serializer(), dto),
        )
    }
}
