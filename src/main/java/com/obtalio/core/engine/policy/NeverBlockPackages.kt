package com.obtalio.core.engine.policy

/** The packages the engine never suspends or hides. */
object NeverBlockPackages {

    /**
     * Android's [unsuspendable] packages, the current input method [imePackage] (so the user can
     * still type), this app [selfPackage], and any [extra] ones.
     */
    fun compute(unsuspendable: Set<String>, imePackage: String?, selfPackage: String, extra: Set<String>): Set<String> =
        unsuspendable + extra + setOfNotNull(imePackage, selfPackage)
}
