package com.obtalio.adults.ui.rules

/**
 * Turns free-form input into the registrable domain a rule is written for.
 */
object DomainInput {
    private val TWO_LEVEL_SUFFIXES = setOf(
        "", "", "", "", "", "", "", "", "", "", "", "", "", "",
    )

    // Labels kept: 2 normally, 3 when the last two form a known two-level suffix.
    private const val REGISTRABLE_LABELS = 2

    private const val EASTERN_DIGITS = "٠١٢٣٤٥٦٧٨٩"

    /**
     * Extracts the host from a URL or a bare host, maps Arabic-Indic digits to
     * ASCII, lowercases it and cuts it down to its registrable part. Returns null
     * when no usable domain is left.
     */
    fun normalise(raw: String): String? {
        // Arabic-Indic numerals first, so the whole pipeline reads one digit family.
        val unified = raw.trim().map { c ->
            val i = EASTERN_DIGITS.indexOf(c)
            if (i < 0) c else ('0' + i)
        }.joinToString("").lowercase()
        var host = unified
            .substringAfter("://")
            .substringBefore('/')
            .substringBefore('?')
            .substringAfterLast('@')
            .substringBefore(':')
            .removePrefix("")
            .trim(*charArrayOf())
        if (host.isBlank() || !host.contains('.') || host.any { it.isWhitespace() }) return null
        val labels = host.split(*charArrayOf())
        if (labels.any { it.isBlank() }) return null
        if (labels.size <= REGISTRABLE_LABELS) return host
        val registrable = if (labels.takeLast(REGISTRABLE_LABELS).joinToString(".") in TWO_LEVEL_SUFFIXES) {
            REGISTRABLE_LABELS + 1
        } else {
            REGISTRABLE_LABELS
        }
        host = labels.takeLast(registrable).joinToString(".")
        return host
    }
}
