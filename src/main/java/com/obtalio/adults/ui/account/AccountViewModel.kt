package com.obtalio.adults.ui.account

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obtalio.adults.network.AdultsApi
import com.obtalio.adults.ui.home.SealFigures
import com.obtalio.core.data.TokenStore
import com.obtalio.core.data.db.entity.ModeSettingsEntity
import com.obtalio.core.data.db.entity.SubscriptionStateEntity
import com.obtalio.core.data.prefs.RenewalScreenStore
import com.obtalio.core.data.repo.ModeSettingsRepository
import com.obtalio.core.data.repo.OutboxRepository
import com.obtalio.core.data.repo.SubscriptionRepository
import com.obtalio.core.engine.model.AdultState
import com.obtalio.core.engine.spi.EngineHooks
import com.obtalio.core.network.AdultErrorCode
import com.obtalio.core.network.ApiCall
import com.obtalio.core.network.ApiResult
import com.obtalio.core.network.Instants
import com.obtalio.core.network.dto.MeView
import com.obtalio.core.network.dto.PasswordChange
import com.obtalio.core.network.dto.ProfilePatch
import com.obtalio.core.network.valueOrNull
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json

/**
 * The parent's account.
 *
 * The subscription figures come straight off the locally stored entity, so the
 * view updates on its own, offline. The profile and the account's head
 * (provisioned-at, the trial) are read from the backend when a token is present
 * and reused from the last read when there isn't.
 */
@HiltViewModel
class AccountViewModel @Inject constructor(
    private val api: AdultsApi,
    private val tokens: TokenStore,
    private val outbox: OutboxRepository,
    private val json: Json,
    private val subscriptions: SubscriptionRepository,
    private val modeSettings: ModeSettingsRepository,
    private val renewalScreen: RenewalScreenStore,
    @ApplicationContext private val context: Context,
) : ViewModel() {

    private val prefs =
        context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

    /**
     * Null until the first successful read, and build then shows empty name, email and phone.
     */
    private val me = MutableStateFlow<MeView?>(null)
    /**
     * Seeded from preferences so the lock survives a restart; setAppLock keeps both in step.
     */
    private val appLock = MutableStateFlow(prefs.getBoolean(KEY_APP_LOCK, false))

    private val toast = MutableStateFlow<String?>(null)

    /** The one message the screen shows, then forgets. */
    val toastMessage: StateFlow<String?> = toast

    fun dismissToast() {
        toast.value = null
    }

    fun showToast(message: String) {
        toast.value = message
    }

    /**
     * Combine emits only once all four sources have emitted, so the screen holds the default
     * AccountUiState until then. Sharing stops five seconds after the last collector leaves, so a
     * brief gap such as a rotation keeps it running.
     */
    val state: StateFlow<AccountUiState> = combine(
        subscriptions.observe(),
        me,
        appLock,
        modeSettings.observe(),
    ) { subscription, meView, lock, mode ->
        build(subscription, meView, lock, (mode ?: ModeSettingsEntity()).tz)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), AccountUiState())

    init {
        refresh()
    }

    /** Read the profile and the account head. Quietly does nothing when there is
     *  no token to read with. */
    fun refresh() {
        viewModelScope.launch {
            try {
                if (!hasToken()) return@launch
                // A failed or refused read returns early, so the last good profile stays on screen
                // rather than being cleared.
                val fresh = ApiCall.execute { api.me() }.valueOrNull() ?: return@launch
                me.value = fresh
            } catch (e: Exception) {
                Log.d(TAG, "Could not read the account", e)
            }
        }
    }

    fun setAppLock(enabled: Boolean) {
        // The write to disk happens in the background, and the flow is updated at once so the
        // screen does not wait on it.
        prefs.edit().putBoolean(KEY_APP_LOCK, enabled).apply()
        appLock.value = enabled
    }

    /**
     * Change the password — straight to the backend. A password that is too
     * short is turned away before the call is made.
     */
    fun changePassword(current: String, next: String, messages: PasswordMessages) {
        // Checked before the token, so a seven-character password gets the too-short message even
        // with no token and no call is made.
        if (next.length < MIN_PASSWORD_LENGTH) {
            toast.value = messages.tooShort
            return
        }
        viewModelScope.launch {
            if (!hasToken()) {
                toast.value = messages.failed
                return@launch
            }
            val outcome = ApiCall.execute { api.changePassword(PasswordChange(current, next)) }
            toast.value = when (outcome) {
                is ApiResult.Success -> messages.saved
                // The one refusal worth naming: the current password is wrong.
                is ApiResult.Refused ->
                    if (outcome.code == AdultErrorCode.INVALID_CREDENTIALS) messages.wrongCurrent
                    else messages.failed
                is ApiResult.Offline -> messages.offline
                else -> messages.failed
            }
        }
    }

    /**
     * Where the support line goes, carrying the account's email (or its name when
     * there is no email) so support does not have to ask whose it is. Null while
     * no support number is known.
     */
    fun supportIntent(message: String): Intent? {
        val phone = renewalScreen.supportWhatsapp ?: return null
        // This may read the default state before the first emission, which gives an empty string;
        // a blank email falls back to the name, which may also be empty.
        val who = state.value.email.ifBlank { state.value.name }
        // The message is the format pattern and needs one placeholder for who; it uses the default
        // locale.
        val text = String.format(message, who)
        // Encoding keeps spaces and ampersands in the text from breaking the query.
        return Intent(Intent.ACTION_VIEW, Uri.parse("$WHATSAPP_PREFIX$phone?text=${Uri.encode(text)}"))
    }

    /**
     * Save the profile through the outbox — name, phone, and the photo — so it
     * reaches the backend on the next drain even if the parent is offline now.
     */
    fun saveProfile(name: String, phone: String, avatarB64: String?, savedMessage: String) {
        viewModelScope.launch {
            val patch = ProfilePatch(
                name.trim().ifBlank { null },
                phone.trim().ifBlank { null },
                avatarB64,
            )
            outbox.enqueue(
                "patch_profile",
                json.encodeToString(ProfilePatch.serializer(), patch),
                "patch_profile",
                System.currentTimeMillis(),
            )
            toast.value = savedMessage
            // Read the account back once the patch has been sent, so the portrait
            // shown is the one the server stored rather than the one picked.
            // Bounded; the patch stays in the outbox either way.
            val drained = withTimeoutOrNull(DRAIN_WAIT_MS) {
                // The wait ends on the first depth of zero it sees, so it waits for the whole
                // outbox to empty, not for this patch alone.
                outbox.observeDepth().first { depth -> depth == 0 }
            }
            if (drained == null) {
                Log.d(TAG, "The profile patch is still queued")
            }
            // After a timeout this reads the account before the patch is sent, so the portrait may
            // still be the old one until a later refresh.
            refresh()
        }
    }

    /** The system's own notification settings for this app — the toggle lives there. */
    fun notificationSettingsIntent(): Intent =
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)

    /**
     * A blank token counts as no token.
     */
    private suspend fun hasToken(): Boolean = !tokens.currentToken().isNullOrBlank()

    private fun build(
        subscription: SubscriptionStateEntity?,
        meView: MeView?,
        lock: Boolean,
        tz: String,
    ): AccountUiState {
        // One clock reading feeds every figure, so the days left and the period fraction agree.
        val now = EngineHooks.nowMs()
        val provisionedAt = Instants.toEpochMillis(meView?.protection?.provisionedAt)
        // The stored state is matched to AdultState by name, ignoring case; an unknown value
        // becomes null rather than throwing.
        return AccountUiState(
            loading = false,
            zone = tz,
            name = meView?.user?.name.orEmpty(),
            email = meView?.user?.email.orEmpty(),
            phone = meView?.user?.phone.orEmpty(),
            avatarUrl = meView?.user?.avatarUrl,
            provisionedAtMs = provisionedAt,
            trialStartedAtMs = Instants.toEpochMillis(meView?.trial?.startedAt),
            trialEndsAtMs = Instants.toEpochMillis(meView?.trial?.endsAt),
            state = subscription?.state?.let { raw ->
                AdultState.entries.firstOrNull { it.name.equals(raw, ignoreCase = true) }
            },
            plan = subscription?.plan,
            daysLeft = SealFigures.daysLeft(
                subscription?.expiresAt, subscription?.daysLeft, now,
            ),
            lifetime = subscription?.lifetime == true,
            expiresAtMs = subscription?.expiresAt,
            periodFraction = SealFigures.periodFraction(
                subscription?.startedAt,
                subscription?.expiresAt,
                now,
                subscription?.lifetime == true,
            ),
            daysProtected = SealFigures.daysProtected(provisionedAt, now, tz),
            appLockEnabled = lock,
            supportWhatsapp = renewalScreen.supportWhatsapp,
            protectionOn = EngineHooks.enforcing(),
        )
    }


    private companion object {
        const val TAG = "AdultsAccountVm"
        const val PREFS_FILE = "adults_ui"
        const val KEY_APP_LOCK = "app_lock"
        const val STOP_TIMEOUT_MS = 5_000L

        const val MIN_PASSWORD_LENGTH = 8

        const val WHATSAPP_PREFIX = "https://wa.me/"

        // How long to wait for the outbox to drain before reading the account back.
        const val DRAIN_WAIT_MS = 15_000L
    }
}
