package com.obtalio.adults.sync

import com.obtalio.core.data.JsonPackages
import com.obtalio.core.data.db.entity.CustomModeEntity
import com.obtalio.core.data.db.entity.RuleEntity
import com.obtalio.core.engine.mode.DailyWindow
import com.obtalio.core.engine.mode.WeeklyWindow

/**
 * Re-derives the engine's scheduling windows from the stored rules and custom modes.
 */
internal object SnapshotWindows {

    /**
     * 720 minutes is 12 hours; custom-mode windows longer than this are dropped.
     */
    const val MAX_MODE_WINDOW_MINUTES = 720

    /**
     * The daily window of a `block_app` rule, or null for any other rule kind or when the rule has no complete window.
     */
    fun ruleWindow(entity: RuleEntity, zoneId: String): DailyWindow? {
        if (entity.kind != "block_app") return null

        return DailyWindow.of(entity.windowStartMin, entity.windowEndMin, zoneId)
    }

    /**
     * The custom modes that were not refused and have a storable window, compiled to every-day [WeeklyWindow]s.
     */
    fun modeWindows(modes: List<CustomModeEntity>): List<WeeklyWindow> = modes.mapNotNull { mode ->
        if (mode.syncState == "refused") return@mapNotNull null
        // Modes with a missing or over-long window are skipped along with refused ones.
        storableModeWindow(mode.windowStartMin, mode.windowEndMin)?.let { window ->
            // 127: all seven day bits set
            WeeklyWindow(mode.clientId, mode.name, 127, window.startMin, window.endMin, JsonPackages.decode(mode.apps))
        }
    }

    /** True when [mode]'s storable window, placed in [zoneId], is open at [nowMs]. */
    fun isModeWindowOpen(mode: CustomModeEntity, zoneId: String, nowMs: Long): Boolean =
        storableModeWindow(mode.windowStartMin, mode.windowEndMin)?.copy(zoneId = zoneId)?.isOpen(nowMs) == true

    /**
     * The zone-less window for a custom mode, or null when it is incomplete or longer than [MAX_MODE_WINDOW_MINUTES].
     */
    fun storableModeWindow(startMin: Int?, endMin: Int?): DailyWindow? {
        // The zone is left empty because stored windows are zone-less; isModeWindowOpen copies in
        // a real zone before checking.
        val window = DailyWindow.of(startMin, endMin, "")

        // The bound is inclusive: a window of exactly 720 minutes is kept, and one of 721 is
        // dropped.
        return if (window != null && window.lengthMinutes <= MAX_MODE_WINDOW_MINUTES) {
            window
        } else {
            null
        }
    }
}
