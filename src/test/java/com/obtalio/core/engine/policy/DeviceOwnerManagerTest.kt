/*
 * Checks DeviceOwnerManager against Robolectric's device policy shadow, where the test grants the
 * owner role itself. Also checks AppBlockerService.blockedPackages, which turns a snapshot's rules
 * and the day's usage into the packages to block.
 */
package com.obtalio.core.engine.policy

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import com.obtalio.core.engine.model.EnforcementSnapshot
import com.obtalio.core.engine.model.RuleKind
import com.obtalio.core.engine.model.RuleSnapshot
import com.obtalio.core.engine.service.AppBlockerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceOwnerManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val dpm = context.getSystemService(DevicePolicyManager::class.java)!!
    private val admin = ComponentName(context.packageName, "com.obtalio.adults.engine.receiver.AdminReceiver")

    /**
     * Packages are registered with the shadow package manager so that suspending or hiding them
     * can succeed; any name left out stays absent.
     */
    private fun install(vararg packages: String) = packages.forEach {
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = it })
    }

    @Test
    fun suspendsWhatIsBlockedAndLiftsWhatNoLongerIs() {
        install("com.games", "com.video")
        val owner = DeviceOwnerManager(context)
        // Without the role nothing is touched.
        assertEquals(emptySet<String>(), owner.holdSuspended(setOf("com.games")))
        assertFalse(owner.isDeviceOwner())

        shadowOf(dpm).setDeviceOwner(admin)
        shadowOf(dpm).setActiveAdmin(admin)
        assertTrue(owner.isDeviceOwner())
        // A package that is not installed fails but is no refusal.
        assertEquals(emptySet<String>(), owner.holdSuspended(setOf("com.games", "com.video", "com.absent")))
        assertTrue(dpm.isPackageSuspended(admin, "com.games") && dpm.isPackageSuspended(admin, "com.video"))

        // Holding a smaller set lifts whatever dropped out of it: games is unsuspended while video
        // stays suspended.
        owner.holdSuspended(setOf("com.video"))
        assertFalse(dpm.isPackageSuspended(admin, "com.games"))
        assertTrue(dpm.isPackageSuspended(admin, "com.video"))

        owner.holdHidden(setOf("com.games"))
        assertTrue(dpm.isApplicationHidden(admin, "com.games"))
        // An empty hidden set unhides everything that was held hidden before.
        owner.holdHidden(emptySet())
        assertFalse(dpm.isApplicationHidden(admin, "com.games"))
    }

    @Test
    fun blocksPlainBlocksAndSpentLimitsButNeverTheExempt() {
        val now = 1_000_000L
        val snapshot = EnforcementSnapshot(
            rules = listOf(
                RuleSnapshot("1", "com.games", RuleKind.BLOCK),
                RuleSnapshot("2", "com.lifted", RuleKind.BLOCK, blockUntilMs = now),
                RuleSnapshot("3", "com.video", RuleKind.LIMIT, minutesPerDay = 30),
                RuleSnapshot("4", "com.chat", RuleKind.LIMIT, minutesPerDay = 30),
                RuleSnapshot("5", "example.com", RuleKind.BLOCK, isSite = true),
                RuleSnapshot("6", "com.dialer", RuleKind.BLOCK),
            ),
            neverBlock = setOf("com.dialer"),
        )
        // Video has used exactly its 30 minutes and is blocked; chat is one minute short and is
        // not. The lifted block ended at now and no longer counts, the site rule names no package,
        // and dialer is exempt although a block names it.
        val used = mapOf("com.video" to 30 * 60_000L, "com.chat" to 29 * 60_000L)
        assertEquals(setOf("com.games", "com.video"), AppBlockerService.blockedPackages(snapshot, now, used))
    }
}
