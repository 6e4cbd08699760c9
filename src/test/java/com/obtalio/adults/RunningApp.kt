/*
 * A shared base for tests that drive the running app under Robolectric. A companion starts one
 * server stub per test class and publishes its address in a system property before any application
 * is created. After each test the stub is replaced by a fresh one on the same port, so the address
 * the app holds stays valid while the data starts empty. Instance helpers find Compose nodes by
 * resource texts, wait for texts to appear or leave, sign up through the real screens, and build
 * clients that call the stub as this or another device. SystemDpm supplies device-owner and
 * private-DNS behaviour that tests of the running app rely on.
 */
package com.obtalio.adults

import android.app.AppOpsManager
import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Process
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import com.obtalio.adults.engine.receiver.AdminReceiver
import com.obtalio.adults.network.AdultsApi
import com.obtalio.adults.network.AdultsApiProduct
import com.obtalio.core.data.TokenStore
import com.obtalio.core.data.prefs.ClockAnchorStore
import com.obtalio.core.data.prefs.TeardownStore
import com.obtalio.core.engine.service.AppBlockerService
import com.obtalio.core.network.di.NetworkModule
import com.obtalio.core.network.dto.CheckinBody
import com.obtalio.core.network.interceptor.RevokedTokenHandler
import com.obtalio.stubs.AdultsServerStub
import java.net.URI
import java.time.Duration
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDevicePolicyManager
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * The host's part for tests of the running app: the server stand-in runs (a fresh one for each
 * test, at the address the app was given), the application is [AdultsApp] as the manifest names
 * it, and the helpers find and drive the screen by its texts.
 */
@Config(application = AdultsApp::class)
abstract class RunningApp {
    /**
     * The empty rule starts no activity itself. It attaches to whatever activity the test launches
     * through ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * JUnit makes a new instance for each test, so these are read from that test's application.
     */
    protected val app: Application = ApplicationProvider.getApplicationContext()
    protected val dpm: DevicePolicyManager = app.getSystemService(DevicePolicyManager::class.java)!!
    /**
     * Read on each access, because freshServer swaps the companion's stub after every test.
     */
    protected val server: AdultsServerStub get() = current

    /** Whether [await] and [gone] let the app's main-thread timers run while they wait, 100 ms a look. */
    protected open val waitsRunTimers = false

    /** Makes the app this phone's device owner, as self-bind or a provisioning QR would. */
    protected fun own() = shadowOf(dpm).setDeviceOwner(ComponentName(app, AdminReceiver::class.java))

    /**
     * Sets usage-stats access to allowed for this app's uid in the AppOps shadow, so the app's
     * permission check passes.
     */
    protected fun grantUsageAccess() = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)

    /** Installs a launchable app [pkg] named [label]. */
    protected fun install(pkg: String, label: String) {
        // The label is set on the application and on its activity alike, so lookups through either
        // one return it.
        val info = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        val main = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = info; nonLocalizedLabel = label; exported = true }
        shadowOf(app.packageManager).apply {
            installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
            addOrUpdateActivity(main)
            // The MAIN/LAUNCHER filter is what lets a query for launchable activities find the
            // package.
            addIntentFilterForActivity(ComponentName(pkg, main.name), IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    /**
     * Resolves the string in the app's current locale, with format arguments, so assertions follow
     * the translations.
     */
    protected fun text(id: Int, vararg args: Any): String = app.getString(id, *args)

    /**
     * Asserts the text is on screen now; unlike await, it does not wait.
     */
    protected fun shows(id: Int) = compose.onNodeWithText(text(id)).assertExists()

    /**
     * Polls until some node's text contains the given text. Matching on a substring finds a label
     * inside longer text such as "Apps (1)".
     */
    protected fun await(text: String, timeoutMs: Long = 10_000) = compose.waitUntil(timeoutMs) {
        // When waitsRunTimers is on, each poll first advances the paused main looper by 100 ms, so
        // delayed main-thread posts fire. Otherwise only the Compose clock moves.
        if (waitsRunTimers) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    protected fun await(id: Int, timeoutMs: Long = 10_000) = await(text(id), timeoutMs)

    /** Waits for [text] to leave the screen. */
    protected fun gone(text: String, timeoutMs: Long = 10_000) = compose.waitUntil(timeoutMs) {
        // The match here is on the whole text, unlike await. So gone("A") waits for a node whose
        // text is exactly "A", not for every text containing that letter.
        if (waitsRunTimers) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()
    }

    /**
     * Matches on the Tab role as well as the text, so the tab is found rather than a screen title
     * with the same words.
     */
    protected fun tab(id: Int) =
        compose.onNode(hasText(text(id)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    /** Matches Home's tile [id] while it is unlocked. */
    protected fun tile(id: Int) = hasText(text(id)) and hasClickAction() and isEnabled()

    /**
     * Taps Home's tile [id] once Home shows its loaded state, the trial chip the first sync pass
     * brings (while Home's state loads off the main thread its tiles show unlocked, and are replaced
     * when it comes), by its action: the floating tab bar covers its middle on a small screen.
     */
    protected fun tapTile(id: Int) {
        // Waiting for the chip first makes sure the tile tapped belongs to the loaded Home. The
        // placeholder tiles are replaced when the state arrives.
        await(R.string.account_trial_chip)
        // The semantics OnClick action needs no touch position, so it reaches the tile even where
        // the tab bar overlaps its centre.
        compose.onNode(tile(id)).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Scrolls the node into view before a real touch click.
     */
    protected fun click(id: Int) = compose.onNodeWithText(text(id)).performScrollTo().performClick()

    /**
     * Requiring the set-text action picks the field itself, not the label's own text node.
     * Replacement clears whatever the field held.
     */
    protected fun type(label: Int, value: String) =
        compose.onNode(hasSetTextAction() and hasText(text(label))).performScrollTo().performTextReplacement(value)

    /** From Welcome, signs up as [NAME] through the app's own form and goes on past the permissions page. */
    protected fun signUpThroughScreens() {
        // Welcome may still be loading, hence the wait before the first tap.
        await(R.string.onboarding_start)
        compose.onNodeWithText(text(R.string.onboarding_start)).performClick()
        type(R.string.auth_name, NAME)
        type(R.string.auth_email, EMAIL)
        type(R.string.auth_phone, "+201001234567")
        type(R.string.auth_password, PASSWORD)
        click(R.string.auth_signup)
        // The permissions page appears only after the sign-up call has gone through.
        await(R.string.perm_title)
        compose.onNodeWithText(text(R.string.common_continue)).performClick()
    }

    /**
     * Pulls the screen's list down, as the user asks for a sync, and waits for the pass's answer
     * (up to the app's own wait for it). An earlier pull's answer goes first and the refresh
     * throttle's gap since that pull passes.
     */
    protected fun pullToRefresh() {
        // A success text left by an earlier pull must go first. Otherwise the await below would
        // find it and return before this pull's answer.
        gone(text(R.string.refresh_done))
        // Eleven seconds of main-looper time pass, so a throttle gap measured from the previous
        // pull has run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        // The first node with a vertical scroll range is taken as the screen's list. Swiping down
        // on it starts the pull.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))[0]
            .performTouchInput { swipeDown() }
        // Thirty seconds, longer than the default, so the pass's answer arrives within the app's
        // own wait for it.
        await(R.string.refresh_done, 30_000)
    }

    /** Pulls Home down. */
    protected fun pullHome() {
        // Switches to Home first, so the pull lands on Home's list.
        tab(R.string.nav_home).performClick()
        pullToRefresh()
    }

    /** The stand-in's API as a device holding [token] calls it. */
    protected fun api(token: String? = null): AdultsApi = Retrofit.Builder().baseUrl(server.baseUrl)
        .client(OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request().newBuilder()
            // With a null token no Authorization header is sent, as for a device that has not
            // checked in.
            token?.let { request.header("Authorization", "Bearer $it") }
            // Every request from this client passes through here, so each carries the same bearer
            // token.
            chain.proceed(request.build())
        }.build())
        .addConverterFactory(NetworkModule.provideJson().asConverterFactory("application/json".toMediaType()))
        .build().create(AdultsApi::class.java)

    /** The API as this phone calls it. */
    protected fun myApi() = api(TokenStore(app).currentToken())

    /** Checks in another device named by [digest]; returns its token. */
    protected fun checkIn(digest: String) = runBlocking { api().checkin(CheckinBody(digest)).body()!!.token }

    /**
     * Destroys the blocker service and waits for a tick still running on its worker: a tick that
     * outlives its test can hang in a SharedPreferences write once Robolectric resets, holding
     * ModeHistory's lock for every later test.
     */
    protected fun stopBlocker(blocker: ServiceController<AppBlockerService>) {
        // The executor is read through reflection from the service's private field. It is fetched
        // before destroy, while the instance is still reachable.
        val worker = AppBlockerService::class.java.getDeclaredField("worker")
            .apply { isAccessible = true }.get(blocker.get()) as ExecutorService
        blocker.destroy()
        // Blocks until the executor has terminated, or for at most 10 s. The false returned on
        // timeout is not checked.
        worker.awaitTermination(10, TimeUnit.SECONDS)
    }

    @After
    fun freshServer() {
        // Stops the stub this test used, together with all the data it held.
        current.stop()
        // Reusing the port keeps the address in the system property, and any copy the app stored,
        // pointing at a live server.
        current = AdultsServerStub().start(port)
    }

    companion object {
        /**
         * The one account every sign-up in these tests uses. Later logins and assertions use the
         * same values.
         */
        const val NAME = "Amal"
        const val EMAIL = "amal@example.com"
        const val PASSWORD = "secret-pass"

        /**
         * Holds an unstarted stub only until startServer replaces it with a started one.
         */
        private var current = AdultsServerStub()
        /**
         * Zero until startServer records the first stub's port.
         */
        private var port = 0

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Called without a port, start picks one itself. That port is then kept for every
            // later stub in the class.
            current = AdultsServerStub().start()
            port = URI(current.baseUrl).port
            // Set before any test's application is created, so NetworkModule builds the app's
            // client against this stub.
            System.setProperty(NetworkModule.BASE_URL_PROPERTY, current.baseUrl)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            current.stop()
            // Cleared so a later test class without this base sees no leftover address.
            System.clearProperty(NetworkModule.BASE_URL_PROPERTY)
        }
    }
}

/**
 * The system's parts Robolectric's DevicePolicyManager shadow lacks: clearing the device owner gives
 * the role up, and the device owner sets the global private DNS.
 */
@Implements(DevicePolicyManager::class)
class SystemDpm : ShadowDevicePolicyManager() {
    /**
     * Starts opportunistic with no host, which is what the getters report before an owner sets a
     * host.
     */
    private var privateDnsMode = DevicePolicyManager.PRIVATE_DNS_MODE_OPPORTUNISTIC
    private var privateDnsHost: String? = null

    @Implementation
    protected fun clearDeviceOwnerApp(packageName: String) {
        // Only a package that is device owner gives the role up. Any other package name leaves the
        // owner unchanged.
        if (isDeviceOwnerApp(packageName)) setDeviceOwner(null)
    }

    @Implementation
    protected fun setGlobalPrivateDnsModeSpecifiedHost(admin: ComponentName, host: String): Int {
        // Records the hostname mode and the host, and always reports success, so the getters
        // return what was set.
        privateDnsMode = DevicePolicyManager.PRIVATE_DNS_MODE_PROVIDER_HOSTNAME
        privateDnsHost = host
        return DevicePolicyManager.PRIVATE_DNS_SET_NO_ERROR
    }

    @Implementation
    protected fun setGlobalPrivateDnsModeOpportunistic(admin: ComponentName): Int {
        privateDnsMode = DevicePolicyManager.PRIVATE_DNS_MODE_OPPORTUNISTIC
        // Going back to opportunistic drops the host, so getGlobalPrivateDnsHost returns null
        // again.
        privateDnsHost = null
        return DevicePolicyManager.PRIVATE_DNS_SET_NO_ERROR
    }

    @Implementation
    protected fun getGlobalPrivateDnsMode(admin: ComponentName): Int = privateDnsMode

    @Implementation
    protected fun getGlobalPrivateDnsHost(admin: ComponentName): String? = privateDnsHost
}

/**
 * The app's own AdultsApi as [NetworkModule] builds it, at the address
 * [NetworkModule.BASE_URL_PROPERTY] names: it sends the token [tokens] holds.
 */
fun appApi(
    context: Context,
    tokens: TokenStore,
    revoked: RevokedTokenHandler = RevokedTokenHandler(TeardownStore(context), AdultsApiProduct),
): AdultsApi = NetworkModule.provideRetrofit(
    NetworkModule.provideOkHttpClient(context, tokens, ClockAnchorStore(context), revoked),
    NetworkModule.provideJson(),
    AdultsApiProduct,
).create(AdultsApi::class.java)
