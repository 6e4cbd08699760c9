/*
 * Screens e-mail addresses with a length cap and one regex. The regex needs a single at sign and a
 * domain of at least two dot-separated labels.
 */
package com.obtalio.core.network

/** The shape of an e-mail address the server takes. */
object EmailAddresses {

    private val SHAPE = Regex("^[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+$")
    private const val MAX_LENGTH = 254

    /** One `@`, a non-empty local part, a dotted domain, no spaces, at most 254 characters. */
    fun isAcceptable(email: String): Boolean = email.length <= MAX_LENGTH && SHAPE.matches(email)
}
