package com.obtalio.adults.jobs

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import com.obtalio.adults.R
import com.obtalio.adults.RunningApp
import com.obtalio.adults.network.AdultsApi
import com.obtalio.adults.network.AdultsApiProduct
import com.obtalio.adults.sync.CheckinBootstrap
import com.obtalio.adults.ui.MainActivity
import com.obtalio.core.data.TokenStore
import com.obtalio.core.data.prefs.ClockAnchorStore
import com.obtalio.core.data.prefs.FirstRunStore
import com.obtalio.core.data.prefs.ProtectionStore
import com.obtalio.core.data.prefs.TeardownStore
import com.obtalio.core.engine.identity.HardwareIdentity
import com.obtalio.core.network.di.NetworkModule
import com.obtalio.core.network.dto.OnboardBody
import com.obtalio.core.network.interceptor.RevokedTokenHandler
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * The running app of a signed-up, onboarded user: device owner with usage access, a few apps on
 * the phone, and an account on the server stand-in bound to this phone through its own API.
 */
abstract class SignedUpApp : RunningApp() {
    protected val tokens = TokenStore(app)

    /** The app's own API client, to bind the account and to read what the stand-in holds. */
    protected val api: AdultsApi = NetworkModule.provideRetrofit(
        NetworkModule.provideOkHttpClient(app, tokens, ClockAnchorStore(app), RevokedTokenHandler(TeardownStore(app), AdultsApiProduct)),
        NetworkModule.provideJson(),
        AdultsApiProduct,
    ).create(AdultsApi::class.java)

    protected fun signUp() {
        own()
        grantUsageAccess()
        APPS.forEach { (pkg, label) -> install(pkg, label) }
        FirstRunStore(app).setOnboardingDone(true)
        ProtectionStore(app).setAccountBound(true)
        runBlocking {
            CheckinBootstrap(app, api, tokens, FirstRunStore(app)).checkIn()
            api.onboard(OnboardBody("Amal", EMAIL, "+201001234567", "secret-pass", HardwareIdentity.compute(app)))
        }
    }

    /** An app with a launcher activity. */
    protected fun install(pkg: String, label: String) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                nonLocalizedLabel = label
                flags = ApplicationInfo.FLAG_INSTALLED
            }
        })
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    protected fun launch(block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { block() }

    /** Taps [text] once it shows, through its click action (the floating tab bar may cover it). */
    protected fun tap(text: String) {
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
    }

    protected fun tap(id: Int) = tap(text(id))

    /** Pulls the list down and waits for the sync pass to answer; past the refresh throttle first. */
    protected fun pullToRefresh() {
        gone(text(R.string.refresh_done))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown() }
        await(R.string.refresh_done, 30_000)
    }

    protected fun await(id: Int, timeoutMs: Long) = await(text(id), timeoutMs)

    protected fun gone(text: String, timeoutMs: Long = 10_000) = compose.waitUntil(timeoutMs) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()
    }

    companion object {
        const val EMAIL = "amal@example.com"
        val APPS = listOf("com.example.chat" to "Chat", "com.example.maps" to "Maps", "com.example.news" to "News")
    }
}
