/*
 * Normalises a typed redemption code and formats it for display. For example, forField("ab
 * cd-1234") gives canonical "ABCD1234", which is not yet complete because it is shorter than
 * twelve characters.
 */
package com.obtalio.core.network.redemption

/**
 * A redemption code as the field holds it: [canonical] is what is sent (upper-case letters and
 * digits only, at most [LENGTH]), [display] the same in dash-separated groups of [GROUP], and
 * [complete] whether it has all [LENGTH] characters.
 */
data class RedemptionCode(val canonical: String) {
    /**
     * For example, "ABCD1234EFGH" shows as "ABCD-1234-EFGH", a partial "ABCDE" as "ABCD-E", and an
     * empty code as an empty string.
     */
    val display: String get() = canonical.chunked(GROUP).joinToString("-")
    val complete: Boolean get() = canonical.length == LENGTH

    companion object {
        const val LENGTH = 12
        const val GROUP = 4

        /** The code in [raw], whatever separators, case or surplus characters it was typed with. */
        fun forField(raw: String): RedemptionCode =
            RedemptionCode(raw.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }.take(LENGTH))
    }
}
