@file:JvmName("PackageInputKt")

package com.obtalio.adults.ui.rules

/**
 * Rewrites each line by [shorten], leaving every line it does not change exactly as pasted.
 */
fun compactLines(raw: String, shorten: (String) -> String?): String {
    if (raw.isEmpty()) return raw
    return raw.split('\n').joinToString("\n") { line ->
        val trimmed = line.trim()
        // A line is replaced only by a different result. Null or an identical result keeps the
        // line untrimmed.
        shorten(trimmed)?.takeIf { it != trimmed } ?: line
    }
}

/**
 * Reads a whole pasted list: splits it into lines, reads each non-blank one, and keeps the
 * distinct results along with how many lines could not be read.
 */
fun linesOf(raw: String, read: (String) -> String?): Lines {
    // Blank lines are neither targets nor unreadable. A name and a link to it give one target.
    val reads = raw.lines().map { it.trim() }.filter { it.isNotEmpty() }.map(read)
    return Lines(targets = reads.filterNotNull().distinct(), unreadable = reads.count { it == null })
}
