/*
 * Base class for the job tests. signUp prepares the phone and binds an account on the server,
 * launch runs steps inside a live MainActivity, and tap waits for a piece of text and clicks it.
 * Tests call signUp before launch, so the activity starts on a phone that is already set up.
 */
package com.obtalio.adults.jobs

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import com.obtalio.adults.RunningApp
import com.obtalio.adults.appApi
import com.obtalio.adults.network.AdultsApi
import com.obtalio.adults.sync.CheckinBootstrap
import com.obtalio.adults.ui.MainActivity
import com.obtalio.core.data.TokenStore
import com.obtalio.core.data.prefs.FirstRunStore
import com.obtalio.core.data.prefs.ProtectionStore
import com.obtalio.core.engine.identity.HardwareIdentity
import com.obtalio.core.network.dto.OnboardBody
import kotlinx.coroutines.runBlocking

/**
 * The running app of a signed-up, onboarded user: device owner with usage access, a few apps on
 * the phone, and an account on the server stand-in bound to this phone through its own API.
 */
abstract class SignedUpApp : RunningApp() {
    /**
     * The same token store is handed to api and to the check-in, so the token the check-in stores
     * is the one the client sends.
     */
    protected val tokens = TokenStore(app)

    /** The app's own API client, to bind the account and to read what the stand-in holds. */
    protected val api: AdultsApi = appApi(app, tokens)

    protected fun signUp() {
        own()
        grantUsageAccess()
        // Installs each APPS entry under its label. Tests find rows by these labels.
        APPS.forEach { (pkg, label) -> install(pkg, label) }
        FirstRunStore(app).setOnboardingDone(true)
        ProtectionStore(app).setAccountBound(true)
        runBlocking {
            // The check-in runs first. The onboard call that follows creates the account with this
            // phone's hardware identity. Its response is not checked, so a refused onboard only
            // shows up in later steps.
            CheckinBootstrap(app, api, tokens, FirstRunStore(app)).checkIn()
            api.onboard(OnboardBody(NAME, EMAIL, "+201001234567", PASSWORD, HardwareIdentity.compute(app)))
        }
    }

    /**
     * use closes the scenario when the block returns and also when it throws.
     */
    protected fun launch(block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { block() }

    /** Taps [text] once it shows, through its click action (the floating tab bar may cover it). */
    protected fun tap(text: String) {
        // Polls for up to 10 seconds. onNodeWithText then needs exactly one match, so text shown
        // twice fails the tap.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
    }

    protected fun tap(id: Int) = tap(text(id))

    companion object {
        // Each entry pairs a package name with its label. Tests tap rows by label and check the
        // server by package.
        val APPS = listOf("com.example.chat" to "Chat", "com.example.maps" to "Maps", "com.example.news" to "News")
    }
}
