package com.obtalio.adults.ui.onboarding

import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import com.obtalio.adults.R
import com.obtalio.adults.ui.locale.LanguageSwitch
import com.obtalio.core.design.IconSize
import com.obtalio.core.design.LocalReduceMotion
import com.obtalio.core.design.R as DesignR
import com.obtalio.core.design.Shapes
import com.obtalio.core.design.Spacing
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.components.GlyphIcon
import com.obtalio.core.design.components.Glyph
import com.obtalio.core.design.components.PermissionRow
import com.obtalio.core.design.components.PhoneCountryOption
import com.obtalio.core.design.components.PhoneField
import com.obtalio.core.design.components.PrimaryButton
import com.obtalio.core.design.components.ObtalioCard
import com.obtalio.core.design.components.ObtalioDialog
import com.obtalio.core.design.components.ObtalioTextField
import com.obtalio.core.design.components.ObtalioTopBar
import com.obtalio.core.design.components.TextAction
import com.obtalio.core.design.components.OfflineStrip
import com.obtalio.core.design.components.SectionHeader
import com.obtalio.core.design.components.InsetDivider
import com.obtalio.core.design.components.obtalioCard
import com.obtalio.core.engine.calls.StrictSessionAudio
import com.obtalio.core.network.AdultErrorCode
import com.obtalio.core.network.PhoneCountries

/**
 * The onboarding screens: Welcome, NotManaged, Auth and Permissions.
 *
 * Hosts resolve the view model through `hiltViewModel()`; where a screen has a
 * stateless body (`WelcomeContent`, `AuthContent`), the host only wires state and
 * actions into it.
 */

private const val TAG = "AdultsOnboarding"

/** The top bar title used where the bar carries no words. */
private const val UNWORDED = ""

/**
 * The hero block a screen opens with: the emblem, the title and, when lit, a
 * title rule beneath it.
 *
 * The emblem is height-capped: it takes exactly the space the title and its rule
 * leave, clamped between [EMBLEM_MIN] and the emblem's full box, so the rule never
 * slips under the button whatever the device. On a tall phone the emblem renders
 * at full size; on a short one it renders proportionally smaller.
 */
@Composable
private fun HeroBlock(
    lit: Boolean,
    title: String,
    reveal: Float,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // The emblem takes whatever height the text room leaves, clamped to [EMBLEM_MIN,
        // EMBLEM_BOX]. For a 300dp hero, 300 − 180 leaves 120dp, which is raised to the 140dp
        // floor. A tall hero is capped at the full box.
        val emblemSize = (maxHeight - HERO_TEXT_ROOM).coerceIn(EMBLEM_MIN, EMBLEM_BOX)
        // The gap scales with the emblem, so the hero shrinks as one piece. An emblem at half of
        // EMBLEM_BOX gets a 22dp gap instead of 44dp.
        val gap = EMBLEM_TO_TITLE * (emblemSize / EMBLEM_BOX)
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            SealEmblem(lit = lit, modifier = Modifier.alpha(reveal), size = emblemSize)
            Spacer(Modifier.height(gap))
            Text(title, color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.displaySmall, textAlign = TextAlign.Center,
                modifier = Modifier.alpha(reveal))
            if (lit) {
                // Only lit heroes get the rule, so the dark hero ends at its title.
                Spacer(Modifier.height(Spacing.lg))
                // The title rule belongs to lit screens only; the dark NotManaged
                // hero carries none.
                TitleRule(modifier = Modifier.alpha(reveal))
            }
        }
    }
}

/** The hero-to-title gap at the emblem's full render size. */
private val EMBLEM_TO_TITLE = 44.dp

/** The fixed room the title, its rule and the gaps claim out of the hero's height. */
private val HERO_TEXT_ROOM = 180.dp

/** The emblem's floor: below this the brand mark stops reading as itself. */
private val EMBLEM_MIN = 140.dp

/** The width of the language switch pill on the welcome screen. */
private val LANGUAGE_PILL_WIDTH = 190.dp

/**
 * The welcome screen: hero, language switch and start button, plus a
 * confirmed deactivation action (with an inline failure line) when the account
 * allows it. The start button pauses only while deactivating.
 */
@Composable
fun WelcomeScreen(
    onStart: () -> Unit,
    onDeactivated: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: OnboardingViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Saveable, so an open confirmation dialog survives rotation.
    val confirming = rememberSaveable { mutableStateOf(false) }
    // Confirming closes the dialog before deactivation starts, so the dialog is gone while the
    // working label shows.
    WelcomeContent(
        state = state,
        confirming = confirming.value,
        actions = WelcomeActions(
            onStart = onStart,
            onAskDeactivate = { confirming.value = true },
            onDismissDeactivate = { confirming.value = false },
            onConfirmDeactivate = {
                confirming.value = false
                viewModel.deactivate(onDeactivated)
            },
        ),
        modifier = modifier,
    )
}

/** The [WelcomeScreen] actions, grouped for the stateless body. */
data class WelcomeActions(
    val onStart: () -> Unit,
    val onAskDeactivate: () -> Unit,
    val onDismissDeactivate: () -> Unit,
    val onConfirmDeactivate: () -> Unit,
)

@Composable
fun WelcomeContent(
    state: OnboardingUiState,
    confirming: Boolean,
    actions: WelcomeActions,
    modifier: Modifier = Modifier,
) {
    // Play once on entry, driven by an explicit Animatable, and held still while
    // reduced motion is on.
    val reduceMotion = LocalReduceMotion.current
    /**
     * Remembered without a key, so the start value reflects reduce motion only at first
     * composition. With reduce motion on, the hero starts fully visible.
     */
    val reveal = remember { Animatable(if (reduceMotion) 1f else 0f) }
    /**
     * Keyed on reduceMotion, so a change restarts the effect. Once reveal reaches 1f, a rerun
     * animates nothing, so the reveal plays once per entry.
     */
    LaunchedEffect(reduceMotion) {
        if (!reduceMotion) reveal.animateTo(1f, tween(900, easing = FastOutSlowInEasing))
    }
    /**
     * While deactivation is WORKING, both the start button and the deactivate action are disabled,
     * so a second request cannot start.
     */
    val deactivating = state.deactivation == DeactivationPhase.WORKING
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = Spacing.gutter),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        HeroBlock(lit = true, title = stringResource(R.string.onboarding_welcome), reveal = reveal.value,
            modifier = Modifier.weight(1f))
        // The language switch stays usable while deactivation runs.
        LanguageSwitch(modifier = Modifier.width(LANGUAGE_PILL_WIDTH))
        Spacer(Modifier.height(Spacing.md))
        PrimaryButton(
            label = stringResource(R.string.onboarding_start),
            onClick = actions.onStart,
            enabled = !deactivating,
        )
        if (state.canDeactivate) {
            Spacer(Modifier.height(Spacing.xs))
            TextAction(
                label = stringResource(
                    if (deactivating) R.string.deactivate_working else R.string.deactivate_app,
                ),
                onClick = actions.onAskDeactivate,
                enabled = !deactivating,
            )
            // The failure line shows only under the deactivate action, so an account that cannot
            // deactivate never sees it. The polite live region announces it when it appears.
            if (state.deactivation == DeactivationPhase.FAILED) {
                Text(
                    text = stringResource(R.string.deactivate_failed),
                    color = ObtalioTheme.colors.danger,
                    style = ObtalioTheme.textStyles.caption,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                )
            }
        }
        Spacer(Modifier.height(Spacing.lg))
    }

    // Deactivating asks for confirmation in a dialog first.
    if (confirming) {
        // The dialog sits outside the column. Dismissing it by back or outside tap uses the same
        // path as the back button.
        ObtalioDialog(
            onDismiss = actions.onDismissDeactivate,
            confirmButton = {
                TextAction(stringResource(R.string.deactivate_confirm), actions.onConfirmDeactivate,
                    color = ObtalioTheme.colors.danger)
            },
            dismissButton = { TextAction(stringResource(R.string.common_back), actions.onDismissDeactivate) },
            text = { Text(stringResource(R.string.deactivate_confirm_title)) },
        )
    }
}

/**
 * The dark-cast screen an unmanaged account shows instead of the welcome:
 * a title and an uninstall affordance.
 */
@Composable
fun NotManagedScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = Spacing.gutter),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        HeroBlock(lit = false, title = stringResource(R.string.not_managed_title), reveal = 1f,
            modifier = Modifier.weight(1f))
        PrimaryButton(
            label = stringResource(R.string.not_managed_uninstall),
            onClick = {
                try {
                    // ACTION_DELETE with this app's own package URI asks the system to uninstall
                    // it. NEW_TASK lets the start work even when the composition's context is not
                    // an activity.
                    context.startActivity(
                        Intent(Intent.ACTION_DELETE, Uri.parse("package:${context.packageName}"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                } catch (e: Exception) {
                    // If no activity handles the prompt, startActivity throws. The failure is
                    // logged and the button simply does nothing.
                    Log.e(TAG, "Could not open the uninstall prompt", e)
                }
            },
        )
        Spacer(Modifier.height(Spacing.lg))
    }
}

/**
 * Sign-up / log-in: offline strip while the network is out; the sign-up fields
 * or (in log-in mode) email+password; inline refusals localised by code.
 *
 * "Forgot password?" is reachable only in log-in mode. Tapping it swaps the whole
 * surface for [ForgotPasswordScreen], pre-filled with the e-mail already typed.
 * Back leaves the sub-screen without touching the view model's state.
 */
@Composable
fun AuthScreen(
    onBack: () -> Unit,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: OnboardingViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The forgot-password sub-screen swaps in place, so returning keeps the typed fields.
    val showForgot = rememberSaveable { mutableStateOf(false) }
    // Set once a reset e-mail is sent; shows the check-your-inbox notice on the log-in form.
    val resetSent = rememberSaveable { mutableStateOf(false) }
    // The early return means the form's actions and body are not composed at all while the
    // sub-screen shows. Because showForgot is saveable, the sub-screen survives rotation.
    if (showForgot.value) {
        // System back closes the sub-screen.
        BackHandler { showForgot.value = false }
        // A reset clears the old password and keeps the e-mail the sub-screen ends with, so the
        // log-in form is ready for the new password.
        ForgotPasswordScreen(
            initialEmail = state.email,
            onBack = { showForgot.value = false },
            onDone = { email ->
                viewModel.setEmail(email)
                viewModel.setPassword("")
                resetSent.value = true
                showForgot.value = false
            },
        )
        return
    }
    // Keyed on the view model and both callbacks, so AuthContent gets the same actions object
    // across recompositions. showForgot is a state holder captured by reference and needs no key.
    val actions = remember(viewModel, onBack, onDone) {
        AuthActions(
            onBack = onBack,
            onName = viewModel::setName,
            onEmail = viewModel::setEmail,
            onPhone = viewModel::setPhone,
            onPassword = viewModel::setPassword,
            onSubmit = { viewModel.submit(onDone) },
            onToggleMode = viewModel::toggleLoginMode,
            onReferral = viewModel::setReferralCode,
            onPhoneCountry = viewModel::setPhoneCountry,
            onForgot = { showForgot.value = true },
        )
    }
    // resetSent is never cleared here. The notice hides in sign-up mode and reappears when log-in
    // mode returns.
    val notice = if (resetSent.value && state.loginMode) {
        stringResource(DesignR.string.forgot_done)
    } else {
        null
    }
    AuthContent(state = state, actions = actions, modifier = modifier, notice = notice)
}

/** The [AuthScreen] actions, grouped for the stateless body. */
data class AuthActions(
    val onBack: () -> Unit,
    val onName: (String) -> Unit,
    val onEmail: (String) -> Unit,
    val onPhone: (String) -> Unit,
    val onPassword: (String) -> Unit,
    val onSubmit: () -> Unit,
    val onToggleMode: () -> Unit,
    val onReferral: (String) -> Unit,
    val onPhoneCountry: (String) -> Unit,
    val onForgot: () -> Unit,
)

@Composable
fun AuthContent(
    state: OnboardingUiState,
    actions: AuthActions,
    modifier: Modifier = Modifier,
    notice: String? = null,
) {
    val title = stringResource(
        when {
            // A reattached account gets the welcome-back title whatever the mode.
            state.reattached -> R.string.auth_welcome_back
            state.loginMode -> R.string.auth_login_title
            else -> R.string.auth_signup_title
        },
    )
    Column(modifier = modifier.fillMaxSize(), horizontalAlignment = Alignment.Start) {
        ObtalioTopBar(title = UNWORDED, onBack = actions.onBack)
        // The offline strip sits outside the scrolling column, so it stays visible while the form
        // scrolls.
        if (!state.online) {
            OfflineStrip(stringResource(R.string.offline))
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Spacing.gutter)
                .padding(bottom = Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
            horizontalAlignment = Alignment.Start,
        ) {
            AuthHeader(title)
            // The form fields in one card: name and phone are sign-up-only, e-mail
            // and password show in both modes.
            ObtalioCard(modifier = Modifier.fillMaxWidth()) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(Spacing.sm),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Name, phone and referral fields exist only in sign-up mode, so their state
                    // is not shown in log-in mode.
                    if (!state.loginMode) {
                        ObtalioTextField(
                            value = state.name,
                            onValueChange = actions.onName,
                            label = stringResource(R.string.auth_name),
                            error = fieldLine(state, AuthField.NAME),
                        )
                    }
                    ObtalioTextField(
                        value = state.email,
                        onValueChange = actions.onEmail,
                        label = stringResource(R.string.auth_email),
                        error = fieldLine(state, AuthField.EMAIL),
                        keyboardType = KeyboardType.Email,
                        ltr = true,
                    )
                    if (!state.loginMode) {
                        // Country picker plus number field as one unit.
                        PhoneField(
                            value = state.phone,
                            onValueChange = actions.onPhone,
                            countryIso = state.phoneCountry,
                            onCountrySelect = actions.onPhoneCountry,
                            countries = PHONE_COUNTRIES,
                            placeholder = stringResource(R.string.auth_phone),
                            error = fieldLine(state, AuthField.PHONE),
                        )
                        // Optional referral code, sign-up only.
                        ObtalioTextField(
                            value = state.referralCode,
                            onValueChange = actions.onReferral,
                            label = stringResource(DesignR.string.referral_enter_optional),
                            keyboardType = KeyboardType.Ascii,
                            ltr = true,
                            capitalization = KeyboardCapitalization.Characters,
                        )
                    }
                    ObtalioTextField(
                        value = state.password,
                        onValueChange = actions.onPassword,
                        label = stringResource(R.string.auth_password),
                        error = fieldLine(state, AuthField.PASSWORD),
                        isPassword = true,
                    )
                }
            }
            // The forgot-password link, end-aligned under the form; log-in mode only.
            if (state.loginMode) {
                // The link is disabled while a submit is loading, so the sub-screen cannot open
                // mid-request.
                TextAction(
                    label = stringResource(DesignR.string.forgot_link),
                    onClick = actions.onForgot,
                    enabled = !state.loading,
                    modifier = Modifier.align(Alignment.End),
                )
            }
            // The check-your-inbox notice after a reset: neutral body copy, not an error.
            if (notice != null) {
                Text(
                    text = notice,
                    color = ObtalioTheme.colors.accent,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // One refusal line at most: a form-level refusal wins over the
            // service-trouble line when both are present.
            val troubleText = if (state.failed) stringResource(R.string.auth_service_unavailable) else null
            // Passing null keeps field-owned codes such as EMAIL_TAKEN off the form line;
            // [fieldLine] shows those under their field instead.
            val refusalText = errorFor(state.rejection, null) ?: troubleText
            if (refusalText != null) {
                FormRefusal(refusalText)
            }
            Spacer(Modifier.height(Spacing.xs))
            PrimaryButton(
                label = stringResource(if (state.loginMode) R.string.auth_login else R.string.auth_signup),
                onClick = actions.onSubmit,
                loading = state.loading,
            )
            // Switching modes is also blocked while loading, so the form under a running request
            // does not change.
            TextAction(
                label = stringResource(
                    if (state.loginMode) R.string.auth_signup else R.string.auth_have_account,
                ),
                onClick = actions.onToggleMode,
                enabled = !state.loading,
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = ObtalioTheme.colors.accent,
            )
        }
    }
}

/** The auth screen title block: emblem, heading and title rule. */
@Composable
private fun AuthHeader(title: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = Spacing.sm, bottom = Spacing.lg),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SealEmblem(lit = true, size = AUTH_EMBLEM)
        Spacer(Modifier.height(Spacing.lg))
        // Marked as a heading, so screen readers can jump straight to the auth title.
        Text(
            title,
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.headlineMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.semantics { heading() },
        )
        Spacer(Modifier.height(Spacing.md))
        TitleRule()
    }
}

/** The auth screen's emblem size. */
private val AUTH_EMBLEM = 112.dp

/** The phone field's country options, built once from [PhoneCountries]. */
private val PHONE_COUNTRIES: List<PhoneCountryOption> by lazy {
    // Built on first access and reused for the life of the process.
    PhoneCountries.all().map { PhoneCountryOption(it.iso, it.dialCode) }
}

/**
 * An inline refusal line in the danger family (alpha 0.4 on the border rim
 * only), announced as it lands.
 */
@Composable
internal fun FormRefusal(message: String) {
    val colors = ObtalioTheme.colors
    val shape = RoundedCornerShape(Shapes.inner)
    // Clipping before the card background keeps the fill inside the rounded shape. The live region
    // announces each new refusal.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .obtalioCard(
                shape,
                colors.dangerContainer,
                colors.danger.copy(alpha = REFUSAL_RIM_ALPHA),
                elevated = false,
            )
            .semantics { liveRegion = LiveRegionMode.Polite }
            .padding(horizontal = Spacing.md, vertical = Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GlyphIcon(Glyph.ALERT, tint = colors.onDangerContainer, size = IconSize.inline)
        // The weight lets a long message wrap beside the icon instead of pushing it out of the
        // row.
        Text(
            message,
            color = colors.onDangerContainer,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f),
        )
    }
}

/** The danger border's alpha: the refusal line's rim stays quiet. */
private const val REFUSAL_RIM_ALPHA = 0.4f

/** The padding around each permissions section header. */
private val SECTION_PADDING = Modifier.padding(top = Spacing.xl, bottom = Spacing.sm)

/**
 * The permissions step: required grants (usage access, and app info when the
 * app is restricted), then optional ones. Grants are re-read on every resume and
 * after each settings screen returns; continue unlocks once the required ones hold.
 */
@Composable
fun PermissionsScreen(
    onBack: (() -> Unit)?,
    onContinue: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: OnboardingViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val permissions = state.permissions
    val grant = stringResource(R.string.perm_grant)
    val context = LocalContext.current
    RereadGrantsOnResume(viewModel::refreshProbes)
    // Settings screens launched through this contract re-read grants when they return. Usage
    // access opens through the view model instead, so only the resume re-read picks that up.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        viewModel.refreshProbes()
    }
    Column(modifier = modifier.fillMaxSize()) {
        ObtalioTopBar(title = stringResource(R.string.perm_title), onBack = onBack)
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Spacing.gutter),
        ) {
            SectionHeader(stringResource(R.string.perm_required), SECTION_PADDING)
            PermissionGroup(
                buildList {
                    add {
                        PermissionRow(
                            stringResource(R.string.perm_usage),
                            permissions.usageGranted,
                            grant,
                            viewModel::openUsageAccess,
                        )
                    }
                    // The restricted row exists only while the account is restricted, and it is
                    // always drawn ungranted. It disappears once a re-read clears the flag.
                    if (permissions.restricted) {
                        add {
                            PermissionRow(
                                stringResource(R.string.perm_restricted),
                                false,
                                grant,
                                { launcher.launch(viewModel.appInfoIntent()) },
                            )
                        }
                    }
                },
            )
            SectionHeader(stringResource(R.string.perm_optional), SECTION_PADDING)
            PermissionGroup(
                listOf(
                    {
                        PermissionRow(
                            stringResource(R.string.perm_call_screening),
                            permissions.callScreening,
                            grant,
                            { launcher.launch(StrictSessionAudio.callScreeningRequestIntent(context)) },
                        )
                    },
                    {
                        PermissionRow(
                            stringResource(R.string.perm_dnd),
                            permissions.dnd,
                            grant,
                            { launcher.launch(viewModel.dndSettingsIntent()) },
                        )
                    },
                    {
                        PermissionRow(
                            stringResource(R.string.perm_battery),
                            permissions.batteryExempt,
                            grant,
                            { launcher.launch(viewModel.batterySettingsIntent()) },
                        )
                    },
                ),
            )
            Spacer(Modifier.height(Spacing.lg))
        }
        // Continue stays disabled until the required grants hold; the optional rows never gate it.
        PrimaryButton(
            label = stringResource(R.string.common_continue),
            onClick = onContinue,
            modifier = Modifier.padding(horizontal = Spacing.gutter, vertical = Spacing.md),
            enabled = permissions.requiredSatisfied,
        )
    }
}

/** Calls [reread] each time the lifecycle resumes, always with the latest lambda. */
@Composable
fun RereadGrantsOnResume(reread: () -> Unit) {
    // Holding the latest lambda lets the effect stay keyed on Unit instead of restarting whenever
    // the caller passes a new one.
    val latest by rememberUpdatedState(reread)
    // Runs on every ON_RESUME, including the first, so grants changed in system settings are
    // picked up when the user returns. There is nothing to undo on pause.
    LifecycleResumeEffect(Unit) {
        latest()
        onPauseOrDispose { }
    }
}

/** A card holding permission rows, separated by inset dividers. */
@Composable
private fun PermissionGroup(rows: List<@Composable () -> Unit>) {
    Column(modifier = Modifier.fillMaxWidth().obtalioCard()) {
        // A divider goes before every row but the first. One row gets no divider, and an empty
        // list gives an empty card.
        rows.forEachIndexed { index, row ->
            if (index > 0) {
                InsetDivider(startInset = Spacing.md)
            }
            row()
        }
    }
}

/**
 * The inline line under one field: the field's own problem text if it has a
 * problem (empty when the problem has no text), otherwise a refusal aimed at
 * that field.
 */
@Composable
private fun fieldLine(state: OnboardingUiState, field: AuthField): String? {
    // A field's own problem takes precedence over a refusal aimed at it, so both never show under
    // one field at once.
    val problem = state.problems[field] ?: return errorFor(state.rejection, field)
    return problemText(field, problem)?.let { stringResource(it) } ?: ""
}

/**
 * The localised text for a refusal [code], shown only where it belongs: codes
 * tied to a field (e-mail, phone) show under that field, the rest show on the
 * form line (when [field] is null).
 */
@Composable
private fun errorFor(code: AdultErrorCode?, field: AuthField?): String? {
    if (code == null) return null
    val owner = when (code) {
        AdultErrorCode.EMAIL_TAKEN, AdultErrorCode.EMAIL_IN_USE_BY_SHIELD -> AuthField.EMAIL
        AdultErrorCode.INVALID_PHONE -> AuthField.PHONE
        else -> null
    }
    // Each code shows in exactly one place. A field-owned code asked with field null returns null,
    // and a form-level code asked with any field returns null. INVALID_PHONE passes only for
    // AuthField.PHONE.
    if (owner != field) return null
    // The filter above decides which branches are reachable. The e-mail and phone branches run
    // only for their own field, the device and credential branches only on the form line, and any
    // other code falls to the generic refusal text.
    return when (code) {
        AdultErrorCode.EMAIL_TAKEN, AdultErrorCode.EMAIL_IN_USE_BY_SHIELD -> stringResource(R.string.auth_email_taken)
        AdultErrorCode.INVALID_PHONE -> stringResource(R.string.auth_phone_invalid)
        AdultErrorCode.DEVICE_ACTIVE_ELSEWHERE -> stringResource(R.string.auth_device_active_elsewhere)
        AdultErrorCode.DEVICE_REGISTERED -> stringResource(R.string.auth_device_registered)
        AdultErrorCode.INVALID_CREDENTIALS -> stringResource(R.string.auth_invalid)
        AdultErrorCode.ACCOUNT_BOUND_TO_OTHER_DEVICE -> stringResource(R.string.auth_account_other_phone)
        else -> stringResource(R.string.auth_refused)
    }
}
