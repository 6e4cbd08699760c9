/*
 * Carries a mode verdict from ModeResolver to KioskAsserter and KioskController. As a data class
 * it compares by value, so equal verdicts are equal.
 */
package com.obtalio.core.engine.mode

/**
 * The kiosk a snapshot resolves to.
 *
 * @property kiosk What holds the phone.
 * @property allowed The apps the kiosk lets the user open, or null for no limit.
 * @property lockTaskOnly Packages let into lock task without being offered, such as the in-call
 *   screen of a lifeline dialer.
 * @property label The custom mode's name, when one runs.
 */
data class Resolved(
    val kiosk: Kiosk,
    val allowed: Set<String>?,
    val lockTaskOnly: Set<String>?,
    val label: String? = null,
) {
    /**
     * NONE leaves both package sets and the label null.
     */
    companion object {
        /** Nothing holds the phone. */
        val NONE = Resolved(Kiosk.NONE, null, null)
    }
}
