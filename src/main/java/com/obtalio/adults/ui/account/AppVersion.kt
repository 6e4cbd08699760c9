package com.obtalio.adults.ui.account

/**
 * Derives the version figure the UI shows from the build's version name, stripping any internal
 * release suffix (`1.0.47-adults` → `1.0.47`).
 */
object AppVersion {
    /** The version figure as the UI shows it — the leading release number, with any internal suffix dropped. */
    fun shown(versionName: String): String =
        RELEASE_NUMBER.find(versionName.trim())?.value ?: versionName.trim().substringBefore(SUFFIX_SEPARATOR)

    /** The leading dotted release number of a `versionName` (`1.0.47-adults` → `1.0.47`). */
    private val RELEASE_NUMBER = Regex("""^\d+(\.\d+)*""")

    /**
     * Used only when the name has no leading digits: `beta-2` becomes `beta`, and a name with no
     * separator comes back whole, trimmed.
     */
    private const val SUFFIX_SEPARATOR = '-'
}
