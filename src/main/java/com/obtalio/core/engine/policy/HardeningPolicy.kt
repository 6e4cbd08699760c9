package com.obtalio.core.engine.policy

/**
 * The device restrictions the account's policy asks for.
 *
 * @property lockFactoryReset No factory reset from Settings.
 * @property lockSafeBoot No reboot into safe mode.
 * @property lockAdb No debugging, from [adbLockAtServer] on.
 * @property lockUnknownSources No installs from unknown sources.
 * @property lockDateTime No changes to date and time.
 * @property lockAddUser No new users.
 * @property hideBlockedApps Blocked apps are hidden, not only suspended.
 * @property lockManagedProfile No work profile.
 * @property lockCloneApps No clone (dual) apps profile.
 * @property lockPrivateSpace No private space.
 * @property autoTime The clock follows the network.
 * @property adbLockAtServer When the debugging lock starts, or null for at once.
 */
data class HardeningPolicy(
    val lockFactoryReset: Boolean = false,
    val lockSafeBoot: Boolean = false,
    val lockAdb: Boolean = false,
    val lockUnknownSources: Boolean = false,
    val lockDateTime: Boolean = false,
    val lockAddUser: Boolean = false,
    val hideBlockedApps: Boolean = false,
    val lockManagedProfile: Boolean = false,
    val lockCloneApps: Boolean = false,
    val lockPrivateSpace: Boolean = false,
    val autoTime: Boolean = false,
    val adbLockAtServer: Long? = null,
)
