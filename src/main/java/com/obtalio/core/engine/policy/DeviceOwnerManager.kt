/*
 * Wraps DevicePolicyManager for the device-owner role, and most calls that change the device
 * return quietly without the role. holdSuspended and holdHidden take the full wanted set on every
 * call and diff it against a preferences record of what this app did last time. As a result, only
 * changes reach the system, and apps that are no longer listed are released. restrict writes only
 * when a value differs. releaseAll undoes everything and needs the role, so it must run before
 * clearDeviceOwner.
 */
package com.obtalio.core.engine.policy

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.IntentSender
import android.content.pm.PackageManager
import android.os.Build
import android.os.UserManager
import android.provider.Settings
import android.util.Log
import com.obtalio.core.data.prefs.DeviceProtectedPrefs
import java.time.ZoneId

/**
 * This app's device-owner powers, through [DevicePolicyManager]: the role check, restrictions,
 * lock task, uninstalls, and the suspension and hiding that block apps. Calls that need the role
 * do nothing without it.
 */
class DeviceOwnerManager(context: Context) {
    /**
     * The application context is kept so the manager holds no activity; the given context is used
     * only if applicationContext is null.
     */
    private val context: Context = context.applicationContext ?: context
    /**
     * Null when the system service is missing; every use goes through a safe call, so calls then
     * do nothing or answer false.
     */
    private val dpm: DevicePolicyManager? = this.context.getSystemService(DevicePolicyManager::class.java)
    private val admin = ComponentName(this.context.packageName, ADMIN_RECEIVER)

    /** What this app suspended and hid, kept across restarts so it can be lifted later. */
    private val record by lazy { DeviceProtectedPrefs.open(this.context, PREFS) }

    /** This app's package. */
    internal val packageName: String get() = context.packageName

    /** Whether this app is the device owner. */
    fun isDeviceOwner(): Boolean = dpm?.isDeviceOwnerApp(context.packageName) == true

    /** The zone id this phone reports to the server. */
    fun reportedZoneId(): String = ZoneId.systemDefault().id

    /** Points the phone's private DNS at [host] when one is given, and keeps the setting out of the user's hands. */
    fun ensurePrivateDnsEnforced(host: String?) {
        val dpm = dpm?.takeIf { isDeviceOwner() } ?: return
        try {
            // The host is set only from Android 10, and only when the phone is not already on that
            // provider, so repeated calls do not rewrite it.
            if (host != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !privateDnsIs(dpm, host)) {
                dpm.setGlobalPrivateDnsModeSpecifiedHost(admin, host)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Private DNS not set", e)
        }
        // Locked even when host is null or setting it failed, so the user cannot change private
        // DNS either way.
        restrict(UserManager.DISALLOW_CONFIG_PRIVATE_DNS, true)
    }

    /** Whether the phone's private DNS is the provider [host] (any provider for null). */
    private fun privateDnsIs(dpm: DevicePolicyManager, host: String?): Boolean =
        dpm.getGlobalPrivateDnsMode(admin) == DevicePolicyManager.PRIVATE_DNS_MODE_PROVIDER_HOSTNAME &&
            (host == null || dpm.getGlobalPrivateDnsHost(admin) == host)

    /** Keeps VPN setup out of the user's hands. */
    fun blockVpn() = restrict(UserManager.DISALLOW_CONFIG_VPN, true)

    /** Sets the enterprise id, which Android accepts once. */
    fun setOrganizationIdOnce() {
        // setOrganizationId needs Android 12 and the role; otherwise nothing is set.
        if (!isDeviceOwner() || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        try {
            dpm?.setOrganizationId(context.packageName)
        } catch (e: Exception) {
            Log.w(TAG, "Organization id not set", e)
        }
    }

    /** The baseline once activated: no factory reset, safe boot or new users, and no uninstalling this app. */
    fun applyBasicRestrictions() {
        if (!isDeviceOwner()) return
        BASIC_RESTRICTIONS.forEach { restrict(it, true) }
        dpm?.setUninstallBlocked(admin, context.packageName, true)
    }

    /** Whether [packageName] may run in lock task. */
    fun isLockTaskPermitted(packageName: String): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) dpm?.isLockTaskPermitted(packageName) == true
        else isDeviceOwner() && dpm?.getLockTaskPackages(admin)?.contains(packageName) == true

    /** Removes [packageName] without asking the user; [reply] receives the result. False if it was not asked. */
    fun requestUninstall(packageName: String, reply: IntentSender): Boolean {
        // Without the role the uninstall is not attempted and false is returned.
        if (!isDeviceOwner()) return false
        return try {
            // The outcome arrives later through reply; true here only means the request was handed
            // to the installer, not that the package is gone.
            context.packageManager.packageInstaller.uninstall(packageName, reply)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Uninstall of $packageName not asked", e)
            false
        }
    }

    /** The package of the current input method, if one is set. */
    fun currentImePackage(): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
            ?.let { ComponentName.unflattenFromString(it)?.packageName }

    /** Lets exactly [packages] into lock task. */
    internal fun setLockTaskPackages(packages: Set<String>) {
        // The current list is compared as a set, so array order does not matter, and it is written
        // only when it differs; an empty set clears the allow-list.
        val dpm = dpm?.takeIf { isDeviceOwner() } ?: return
        if (dpm.getLockTaskPackages(admin).toSet() != packages) dpm.setLockTaskPackages(admin, packages.toTypedArray())
    }

    /**
     * Suspends [packages] and lifts the suspension of those this app suspended before and no
     * longer lists. Returns the installed packages Android refused to suspend.
     */
    internal fun holdSuspended(packages: Set<String>): Set<String> {
        val dpm = dpm?.takeIf { isDeviceOwner() } ?: return emptySet()
        // Only what this app recorded as suspended is ever lifted here, so suspensions made by
        // others are left alone.
        val before = record.getStringSet(SUSPENDED, emptySet()).orEmpty()
        (before - packages).takeIf { it.isNotEmpty() }?.let { dpm.setPackagesSuspended(admin, it.toTypedArray(), false) }
        // setPackagesSuspended returns the names it could not suspend; an empty list skips the
        // call. Example: before {a,b}, packages {b,c} lifts a, then suspends b and c; if c fails,
        // the record becomes {b}.
        val failed = if (packages.isEmpty()) emptySet() else dpm.setPackagesSuspended(admin, packages.toTypedArray(), true).toSet()
        // Refused packages stay out of the record, so the next call tries them again and never
        // tries to lift them.
        record.edit().putStringSet(SUSPENDED, packages - failed).apply()
        // A package that is not installed fails too; only installed ones are refusals.
        return failed.filterTo(HashSet()) { isInstalled(it) }
    }

    /** Hides [packages] and shows again those this app hid before and no longer lists. */
    internal fun holdHidden(packages: Set<String>) {
        val dpm = dpm?.takeIf { isDeviceOwner() } ?: return
        val before = record.getStringSet(HIDDEN, emptySet()).orEmpty()
        // A package counts as shown once unhiding succeeds or it is no longer installed; the rest
        // stay recorded and are retried next call.
        val shown = (before - packages).filter { dpm.setApplicationHidden(admin, it, false) || !isInstalled(it) }
        // Only packages not yet recorded are hidden, so an unchanged set makes no hide calls; a
        // failed hide is not recorded and is retried.
        val hidden = (packages - before).filter { dpm.setApplicationHidden(admin, it, true) }
        // Example: before {a,b}, packages {b,c}. If a shows and c hides, the record becomes {b,c};
        // if a fails to show, it becomes {a,b,c}.
        record.edit().putStringSet(HIDDEN, before - shown.toSet() + hidden).apply()
    }

    /** Holds the restrictions of [policy]; VPN setup stays locked unless [vpnAllowed]. */
    internal fun applyHardening(policy: HardeningPolicy, vpnAllowed: Boolean) {
        val dpm = dpm?.takeIf { isDeviceOwner() } ?: return
        // Each flag adds or clears its restriction, so a flag turned off in the policy lifts that
        // restriction on the next call.
        restrict(UserManager.DISALLOW_FACTORY_RESET, policy.lockFactoryReset)
        restrict(UserManager.DISALLOW_SAFE_BOOT, policy.lockSafeBoot)
        restrict(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES, policy.lockUnknownSources)
        restrict(UserManager.DISALLOW_CONFIG_DATE_TIME, policy.lockDateTime)
        restrict(UserManager.DISALLOW_ADD_USER, policy.lockAddUser)
        restrict(UserManager.DISALLOW_ADD_MANAGED_PROFILE, policy.lockManagedProfile)
        restrict(DISALLOW_ADD_CLONE_PROFILE, policy.lockCloneApps)
        restrict(DISALLOW_ADD_PRIVATE_PROFILE, policy.lockPrivateSpace)
        restrict(UserManager.DISALLOW_CONFIG_VPN, !vpnAllowed)
        // Auto time is only ever switched on here, from Android 11 and only when it is off;
        // autoTime false leaves the setting untouched.
        if (policy.autoTime && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !dpm.getAutoTimeEnabled(admin)) {
            dpm.setAutoTimeEnabled(admin, true)
        }
    }

    /** Adds or clears the user restriction [key]. */
    internal fun restrict(key: String, on: Boolean) {
        val dpm = dpm?.takeIf { isDeviceOwner() } ?: return
        try {
            // Reading first skips the write when the restriction already has the wanted value, so
            // repeated calls with no change make no policy writes.
            if (dpm.getUserRestrictions(admin).getBoolean(key) == on) return
            if (on) dpm.addUserRestriction(admin, key) else dpm.clearUserRestriction(admin, key)
        } catch (e: Exception) {
            Log.w(TAG, "Restriction $key not changed", e)
        }
    }

    /**
     * Lifts everything this app holds: suspensions, hidden apps, lock task, restrictions, the
     * private DNS provider and the uninstall block.
     */
    internal fun releaseAll() {
        // Needs the role, so calling this after clearDeviceOwner does nothing.
        val dpm = dpm?.takeIf { isDeviceOwner() } ?: return
        holdSuspended(emptySet())
        holdHidden(emptySet())
        setLockTaskPackages(emptySet())
        (BASIC_RESTRICTIONS + RELEASED_RESTRICTIONS).forEach { restrict(it, false) }
        // The user could not set a provider while this app held the setting: one set now is this app's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && privateDnsIs(dpm, null)) dpm.setGlobalPrivateDnsModeOpportunistic(admin)
        // Lifted last, so if an earlier step throws, the uninstall block stays in place.
        dpm.setUninstallBlocked(admin, context.packageName, false)
    }

    /** Gives up the device-owner role. */
    internal fun clearDeviceOwner() {
        dpm?.takeIf { isDeviceOwner() }?.clearDeviceOwnerApp(context.packageName)
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed; only that
     * exception is read as absent.
     */
    internal fun isInstalled(packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    private companion object {
        const val TAG = "EngineDeviceOwner"
        const val ADMIN_RECEIVER = "com.obtalio.adults.engine.receiver.AdminReceiver"
        const val PREFS = "engine_blocking"
        const val SUSPENDED = "suspended"
        const val HIDDEN = "hidden"
        const val DISALLOW_ADD_CLONE_PROFILE = "no_add_clone_profile"
        const val DISALLOW_ADD_PRIVATE_PROFILE = "no_add_private_profile"
        val BASIC_RESTRICTIONS = listOf(
            UserManager.DISALLOW_FACTORY_RESET,
            UserManager.DISALLOW_SAFE_BOOT,
            UserManager.DISALLOW_ADD_USER,
        )
        /**
         * Cleared by releaseAll together with BASIC_RESTRICTIONS. The two lists cover every key
         * that applyHardening, blockVpn and ensurePrivateDnsEnforced set, plus
         * DISALLOW_DEBUGGING_FEATURES.
         */
        val RELEASED_RESTRICTIONS = listOf(
            UserManager.DISALLOW_CONFIG_PRIVATE_DNS,
            UserManager.DISALLOW_CONFIG_VPN,
            UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES,
            UserManager.DISALLOW_CONFIG_DATE_TIME,
            UserManager.DISALLOW_ADD_MANAGED_PROFILE,
            UserManager.DISALLOW_DEBUGGING_FEATURES,
            DISALLOW_ADD_CLONE_PROFILE,
            DISALLOW_ADD_PRIVATE_PROFILE,
        )
    }
}
