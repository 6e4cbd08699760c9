/*
 * Chooses a display name for a scanned app, skipping labels that are blank, the package name, or
 * code names.
 */
package com.obtalio.core.data

/** Picks the name to show for a scanned app. */
object ScannedAppLabel {

    /**
     * The first of [labels] that names the app: not blank, not [packageName], and not one of the
     * app's [classNames] (whole or its last part), which is what a missing label falls back to.
     * [packageName] when none does.
     */
    fun pick(packageName: String, classNames: List<String?>, labels: Sequence<CharSequence>): String {
        // For "com.ex.MainActivity", both that name and "MainActivity" are rejected. Labels are
        // trimmed before the checks, and the sequence is read only up to the first hit.
        val codeNames = classNames.filterNotNull().flatMapTo(HashSet()) { listOf(it, it.substringAfterLast('.')) }
        return labels.map { it.toString().trim() }
            .firstOrNull { it.isNotEmpty() && it != packageName && it !in codeNames }
            ?: packageName
    }
}
