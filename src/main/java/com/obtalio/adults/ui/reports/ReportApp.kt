package com.obtalio.adults.ui.reports

/** One app's usage on one day. */
data class ReportApp(
    val packageName: String,
    val label: String,
    val iconPng: ByteArray?,
    val minutes: Int,
    val attempts: Int,
) {
    // Icon bytes are compared by content, not by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ReportApp) return false
        // contentEquals treats two null icons as equal, which matches hashCode adding 0 for a null
        // icon.
        return packageName == other.packageName && label == other.label &&
            minutes == other.minutes && attempts == other.attempts &&
            iconPng.contentEquals(other.iconPng)
    }

    override fun hashCode(): Int {
        // Uses the same fields as equals, so equal rows always hash alike.
        val base = (((packageName.hashCode() * 31 + label.hashCode()) * 31 + minutes) * 31 + attempts) * 31
        return base + (iconPng?.contentHashCode() ?: 0)
    }
}
