/*
 * Identifies an app or site that a high-commit control targets, comparing and hashing its icon
 * bytes by content rather than by array identity.
 */
package com.obtalio.adults.ui.components

import com.obtalio.core.design.components.appRowLabel

data class CommitTarget(
    val label: String,
    val packageName: String,
    val iconPng: ByteArray?,
    val isSite: Boolean = false,
) {
    fun shownName(unknownApp: String): String = if (isSite) label else appRowLabel(packageName, label, unknownApp)

    /**
     * Two null icons match, but a null icon never matches an empty array.
     */
    override fun equals(other: Any?): Boolean =
        other is CommitTarget && label == other.label && packageName == other.packageName &&
            isSite == other.isSite && iconPng.contentEquals(other.iconPng)

    override fun hashCode(): Int =
        31 * (31 * (31 * label.hashCode() + packageName.hashCode()) + isSite.hashCode()) + (iconPng?.contentHashCode() ?: 0)
}
