package com.obtalio.adults.ui.rules

/**
 * Turns whatever the guardian pasted in the package entry sheet into a clean package name.
 *
 * Accepted are a bare package name or a Play Store link (play.google.com or market://) whose
 * `id=` parameter names the package, with or without surrounding spaces.
 */
object PackageInput {

    /** Two segments minimum: com.android.chrome, not edge. */
    private val SHAPE = Regex("""^[A-Za-z][A-Za-z0-9_]*(\.[A-Za-z][A-Za-z0-9_]*)+$""")
    /**
     * Both alternatives are anchored to the start of the line, so a link pasted after other text
     * is not treated as a link and then fails SHAPE.
     */
    private val STORE_LINK = Regex("""^(?:https?://)?play\.google\.com/|^market://""", RegexOption.IGNORE_CASE)
    /**
     * The value stops at &, # or whitespace. A bare `id=` yields an empty string, which SHAPE
     * rejects.
     */
    private val ID_PARAMETER = Regex("""[?&]id=([^&#\s]*)""")
    /** Longest package name accepted. */
    private const val MAX_LENGTH = 255

    /**
     * Returns null for a store link without `id=`, a malformed or over-long name, or selfPackage.
     */
    fun parse(raw: String, selfPackage: String): String? {
        val candidate = raw.trim().let { line ->
            when {
                STORE_LINK.containsMatchIn(line) ->
                    ID_PARAMETER.find(line)?.groupValues?.get(1) ?: return null
                else -> line
            }
        }
        // The app's own package is never accepted.
        return candidate.takeIf { it.length <= MAX_LENGTH && SHAPE.matches(it) && it != selfPackage }
    }

    /**
     * Reads a whole pasted list, one package per line.
     */
    fun parseLines(raw: String, selfPackage: String): Lines =
        linesOf(raw) { line -> parse(line, selfPackage) }

    /**
     * Reduces each recognisable Play Store link in [raw] to the package its `?id=` names, leaving
     * every other line exactly as pasted.
     */
    fun compactLinks(raw: String): String = compactLines(raw) { line ->
        if (!STORE_LINK.containsMatchIn(line)) return@compactLines null
        // A link whose id is missing or malformed gives null, so that line is kept as pasted.
        val packageName = ID_PARAMETER.find(line)?.groupValues?.get(1)
        packageName?.takeIf(SHAPE::matches)
    }
}
