package com.obtalio.adults.ui.model

import com.obtalio.core.design.components.appRowLabel

/**
 * One installed app as the local Lock screen renders it — package, label, and
 * the pre-encoded icon PNG bytes.
 * [equals] compares the icon bytes by content, not identity.
 */
data class AppUi(
    val packageName: String,
    val label: String,
    val iconPng: ByteArray?,
    /** True when the platform refused this app. */
    val platformRefused: Boolean = false,
) {
    /** Row label to show: the real name, else the given fallback. */
    fun shownName(unknownApp: String): String = appRowLabel(packageName, label, unknownApp)

    /**
     * Arrays compare by identity by default. Comparing the icon bytes by content keeps two copies
     * of the same icon equal, and two null icons are equal.
     */
    override fun equals(other: Any?) = other is AppUi &&
        packageName == other.packageName &&
        label == other.label &&
        platformRefused == other.platformRefused &&
        (iconPng?.contentEquals(other.iconPng) ?: (other.iconPng == null))

    /**
     * Must agree with equals: the icon is hashed by content, and a null icon hashes as 0.
     */
    override fun hashCode(): Int =
        ((packageName.hashCode() * 31 + label.hashCode()) * 31 + platformRefused.hashCode()) * 31 +
            (iconPng?.contentHashCode() ?: 0)
}
