package com.obtalio.adults.ui.rules

/**
 * How long a rule stays committed. [Optional] carries no commitment, [Lifetime]
 * never expires, and [Until] commits for [Until.seconds].
 *
 * Only [Optional] is not mandatory; the wire form sends the lifetime flag only
 * when it is true.
 */
sealed interface BlockTerm {
    val mandatory: Boolean get() = this !is Optional
    val lifetime: Boolean get() = this is Lifetime
    val commitSeconds: Long? get() = (this as? Until)?.seconds
    val wireLifetime: Boolean? get() = if (lifetime) true else null

    data object Optional : BlockTerm
    data object Lifetime : BlockTerm
    data class Until(val seconds: Long) : BlockTerm
}
