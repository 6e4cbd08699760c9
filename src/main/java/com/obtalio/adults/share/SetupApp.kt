package com.obtalio.adults.share

import com.obtalio.adults.ui.rules.BlockHours
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An app inside a shared setup, identified by package name. */
@Serializable
data class SetupApp(
    @SerialName("package") val packageName: String,
    /** "block" or "limit". */
    val kind: String,
    /** Optional display name. */
    val name: String? = null,
    @SerialName("minutes_per_day") val minutesPerDay: Int? = null,
    @SerialName("window_start_min") val windowStartMin: Int? = null,
    @SerialName("window_end_min") val windowEndMin: Int? = null,
) {
    /**
     * Any kind other than "limit", including unknown strings, is not a limit.
     */
    val isLimit: Boolean get() = kind == KIND_LIMIT

    /** The clock window, or null if absent or invalid. */
    val hours: BlockHours?
        get() {
            // Both bounds must be present.
            val s = windowStartMin ?: return null
            val e = windowEndMin ?: return null
            val h = BlockHours(s, e)
            // An invalid window is dropped, so callers get the same null as for a missing bound.
            return if (h.valid) h else null
        }

    companion object {
        const val KIND_BLOCK = "block"
        const val KIND_LIMIT = "limit"
    }
}
