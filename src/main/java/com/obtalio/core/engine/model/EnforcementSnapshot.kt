/*
 * An immutable value holding everything the engine enforces. Every field defaults to empty, off or
 * null, so a partly filled store still yields a usable snapshot. The blocker service reads it on
 * each tick: rules drive suspension, hidden minus neverBlock drives hiding, hardening and
 * vpnAllowed drive the user restrictions, and privateDnsHost drives the DNS provider.
 */
package com.obtalio.core.engine.model

import com.obtalio.core.engine.policy.HardeningPolicy

/**
 * Everything the engine enforces, in one immutable view of the local store.
 *
 * @property hidden Packages to hide from the launcher.
 * @property rules The active rules.
 * @property session The open focus session, if any.
 * @property modeSettings Sleep, study and custom-mode settings.
 * @property blockedSites Catalogue sites to block.
 * @property urlBlocklist Domains blocked by the user's site rules.
 * @property sslOverrideOrigins Origins exempt from interception.
 * @property hardening The device restrictions to hold.
 * @property lifecycle The account's lifecycle.
 * @property neverBlock Packages that are never suspended or hidden.
 * @property allowedWhileDevicePaused The lifeline apps a paused device keeps.
 * @property lifelineLockTaskOnly Lifeline packages allowed into lock task but not shown.
 * @property vpnAllowed Whether the user may set up a VPN.
 * @property privateDnsHost The DNS name the phone's private DNS is held at, once a policy brought one.
 */
data class EnforcementSnapshot(
    val hidden: Set<String> = emptySet(),
    val rules: List<RuleSnapshot> = emptyList(),
    val session: SessionSnapshot? = null,
    val modeSettings: ModeSettingsSnapshot = ModeSettingsSnapshot(),
    val blockedSites: Set<String> = emptySet(),
    val urlBlocklist: Set<String> = emptySet(),
    val sslOverrideOrigins: Set<String> = emptySet(),
    val hardening: HardeningPolicy = HardeningPolicy(),
    val lifecycle: LifecycleSnapshot = LifecycleSnapshot(),
    val neverBlock: Set<String> = emptySet(),
    val allowedWhileDevicePaused: Set<String> = emptySet(),
    val lifelineLockTaskOnly: Set<String> = emptySet(),
    val vpnAllowed: Boolean = false,
    val privateDnsHost: String? = null,
) {
    /**
     * EMPTY is built once with every default, including a mode-settings zone taken from the JVM
     * default at that moment. A snapshot made later with no arguments equals it only while that
     * default zone is unchanged.
     */
    companion object {
        /** The snapshot before anything was loaded. */
        val EMPTY = EnforcementSnapshot()
    }
}
