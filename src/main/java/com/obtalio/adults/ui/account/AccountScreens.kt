/*
 * Builds the account tab and the settings screen in Compose. AccountScreen and SettingsScreen each
 * get an AccountViewModel through Hilt, collect its state and toast flows, and hand them to
 * content that draws the cards, the grouped rows and a toast host layered on top. The membership
 * card works out its chip label, tone, expiry line, period bar, day figures and renew button from
 * AccountUiState. SettingsScreen swaps its whole body for the forgot-password flow while a
 * saveable flag is set. Its security group keeps the change-password form in local state and
 * passes the entered values, with messages resolved in advance, to the view model.
 */
package com.obtalio.adults.ui.account

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obtalio.adults.R
import com.obtalio.adults.ui.UiFormats
import com.obtalio.core.design.Spacing
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.numericStyle
import com.obtalio.core.design.components.Avatar
import com.obtalio.core.design.components.GhostButton
import com.obtalio.core.design.components.Glyph
import com.obtalio.core.design.components.GroupedList
import com.obtalio.core.design.components.GroupedRow
import com.obtalio.core.design.components.PrimaryButton
import com.obtalio.core.design.components.ScreenTitle
import com.obtalio.core.design.components.StateChip
import com.obtalio.core.design.components.StateChipTone
import com.obtalio.core.design.components.ObtalioCard
import com.obtalio.core.design.components.ObtalioSwitch
import com.obtalio.core.design.components.ObtalioToastHost
import com.obtalio.core.design.components.UsageBar
import com.obtalio.core.design.components.avatarInitial
import com.obtalio.core.design.components.navBarClearance
import com.obtalio.core.design.components.rememberAvatarBitmap
import com.obtalio.core.design.components.obtalioCard
import com.obtalio.core.engine.model.AdultState

/**
 * Whether the security group offers the app-lock switch. While false the row is not shown.
 */
const val BIOMETRIC_APP_LOCK_OFFERED = false

/**
 * Vertical gap placed before the expiry line and before the period bar, each only when that part
 * is shown.
 */
private val MEMBERSHIP_GAP = 14.dp

/**
 * Height passed to UsageBar for the membership period bar.
 */
private val MEMBERSHIP_BAR = 6.dp

/**
 * Stateful entry point for the account tab. It collects the view model's state and toast message,
 * starts a refresh, and builds the support and toast-dismiss callbacks. It then passes everything
 * to AccountContent, with the navigation callbacks bundled into AccountActions. The export,
 * import, referral and devices callbacks default to no-ops, so callers that omit them get rows
 * that do nothing when tapped.
 */
@Composable
fun AccountScreen(
    onOpenRenew: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenProfile: () -> Unit,
    modifier: Modifier = Modifier,
    onOpenExport: () -> Unit = {},
    onOpenImport: () -> Unit = {},
    onOpenReferral: () -> Unit = {},
    onOpenDevices: () -> Unit = {},
    viewModel: AccountViewModel = hiltViewModel(),
) {
    // Collection follows the lifecycle, so updates are gathered only while the screen is at least
    // started.
    val uiState by viewModel.state.collectAsStateWithLifecycle()
    val toast by viewModel.toastMessage.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Resolved here during composition because the click lambda below is not composable and cannot
    // call stringResource.
    val supportMessage = stringResource(R.string.support_message)
    // Keyed on Unit, so refresh runs once each time the screen enters composition, not on every
    // recomposition.
    androidx.compose.runtime.LaunchedEffect(Unit) { viewModel.refresh() }
    // Remembered against the view model, message and context, so the same lambda instance is
    // reused across recompositions until one of those changes.
    val onSupport =
        androidx.compose.runtime.remember(viewModel, supportMessage, context) {
            {
                // When supportIntent returns null, the tap does nothing; otherwise the returned
                // intent is started with the composition's context.
                viewModel.supportIntent(supportMessage)?.let { context.startActivity(it) }
                // The trailing Unit makes the lambda's type () -> Unit; without it the let would
                // leave it as Unit?.
                Unit
            }
        }
    // Remembering the method reference gives the toast host the same callback on every
    // recomposition.
    val onDismissToast = androidx.compose.runtime.remember(viewModel) { viewModel::dismissToast }
    // AccountActions takes its arguments by position, so their order has to match its parameter
    // order or taps would reach the wrong destination.
    AccountContent(
        state = uiState,
        toast = toast,
        actions =
            AccountActions(
                onOpenRenew, onOpenSettings, onOpenProfile, onSupport, onDismissToast,
                onOpenExport, onOpenImport, onOpenReferral, onOpenDevices,
            ),
        modifier = modifier,
    )
}

/**
 * Stateless account tab body: profile card, membership card and the drill-in rows, with the
 * toast host on top.
 */
@Composable
fun AccountContent(
    state: AccountUiState,
    toast: String?,
    actions: AccountActions,
    modifier: Modifier = Modifier,
) {
    // The toast host is declared after the column inside this Box, so it draws above the scrolling
    // content.
    Box(modifier = modifier.fillMaxSize()) {
        // The padding comes after verticalScroll, so it pads the scrolled content rather than the
        // scroll viewport.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = Spacing.gutter),
            verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
            horizontalAlignment = Alignment.Start,
        ) {
            ScreenTitle(
                title = stringResource(R.string.account_title),
                modifier = Modifier.padding(vertical = Spacing.md),
            )

            // Profile card — avatar, display name and email.
            ProfileCard(state, onOpenProfile = actions.onOpenProfile)

            // Membership card — status chip, expiry, period bar and renew action.
            MembershipCard(state, onRenew = actions.onOpenRenew)

            // Drill-in rows.
            GroupedList(
                buildList {
                    // Each entry is a composable lambda, and GroupedList draws them in list order.
                    // The rows therefore appear as settings, profile, devices, referral, export,
                    // import, then support when present.
                    add {
                        GroupedRow(
                            label = stringResource(R.string.settings_title),
                            glyph = Glyph.SLIDERS,
                            onClick = actions.onOpenSettings,
                        )
                    }
                    // Tapping this row and tapping the profile card both call onOpenProfile.
                    add {
                        GroupedRow(
                            label = stringResource(R.string.profile_title),
                            glyph = Glyph.USER,
                            onClick = actions.onOpenProfile,
                        )
                    }
                    add {
                        GroupedRow(
                            label = stringResource(R.string.devices_title),
                            glyph = Glyph.PHONE,
                            onClick = actions.onOpenDevices,
                        )
                    }
                    // The referral title lives in the shared design strings.
                    add {
                        GroupedRow(
                            label =
                                stringResource(
                                    com.obtalio.core.design.R.string.referral_title,
                                ),
                            glyph = Glyph.CARD,
                            onClick = actions.onOpenReferral,
                        )
                    }
                    add {
                        GroupedRow(
                            label = stringResource(R.string.setup_export_title),
                            glyph = Glyph.LIST,
                            onClick = actions.onOpenExport,
                        )
                    }
                    add {
                        GroupedRow(
                            label = stringResource(R.string.setup_import_title),
                            glyph = Glyph.PLUS,
                            onClick = actions.onOpenImport,
                        )
                    }
                    // The support row is added only when a WhatsApp support contact is known, so
                    // the list has six or seven rows. Even when the row is present, a tap can do
                    // nothing if supportIntent returns null.
                    if (state.supportWhatsapp != null) {
                        add {
                            GroupedRow(
                                label = stringResource(R.string.settings_support),
                                glyph = Glyph.WHATSAPP,
                                onClick = actions.onSupport,
                            )
                        }
                    }
                },
            )

            // Breathing room for the floating bottom bar, added after the row list.
            Spacer(Modifier.height(navBarClearance()))
        }
        // The bottom inset lifts the toast above the floating bottom bar by the same clearance the
        // spacer reserves.
        ObtalioToastHost(message = toast, onDismiss = actions.onDismissToast, bottomInset = navBarClearance())
    }
}

/**
 * Avatar + display name + email; tapping the card opens the profile. The avatar shows the
 * remote photo when one is available and the initial otherwise.
 */
@Composable
private fun ProfileCard(
    state: AccountUiState,
    onOpenProfile: () -> Unit,
) {
    // The foil ring wraps the avatar disc.
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .obtalioCard()
                .clickable(role = Role.Button, onClick = onOpenProfile)
                .padding(Spacing.cardPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Read into a local so the same value feeds the bitmap loader below.
        val avatarUrl = state.avatarUrl
        // Uses AVATAR_SIZE, a top-level value declared at the end of the file. It is read only at
        // composition time, so where it sits in the file does not matter.
        val avatarImage = rememberAvatarBitmap(avatarUrl, AVATAR_SIZE)
        // The initial comes from the display name, so it still shows something when no photo is
        // loaded.
        Avatar(
            modifier = Modifier.foilRing(),
            initial = avatarInitial(state.name),
            image = avatarImage,
            size = AVATAR_SIZE,
        )
        Spacer(Modifier.width(Spacing.md))
        // The weighted column takes the width left after the avatar and spacer, which lets the
        // single-line ellipsis on the name and email apply instead of overflowing the card.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = state.name,
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The email is a Latin identifier — pin it LTR.
            Box(contentAlignment = Alignment.CenterStart, modifier = Modifier.fillMaxWidth()) {
                // A single line with an ellipsis cuts long addresses short rather than wrapping
                // them.
                Text(
                    text = state.email,
                    style =
                        ObtalioTheme.textStyles.caption.copy(
                            textDirection = androidx.compose.ui.text.style.TextDirection.Ltr,
                        ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Membership card: status chip, expiry date, the period bar with the day figures while
 * protection is on, and the renew action when the state offers one.
 */
@Composable
private fun MembershipCard(
    state: AccountUiState,
    onRenew: () -> Unit,
) {
    // The content lambda is exited early further down with return@ObtalioCard, which skips only
    // the renew section.
    ObtalioCard(borderColor = ObtalioTheme.colors.lineStrong) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(R.string.account_subscription),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.weight(1f),
            )
            // The label comes from membershipChipLabel and the tone from the when below. Both
            // check trial first, then grace. For example, a GRACE state with protection on shows
            // the renewal_chip label with the GRACE tone.
            StateChip(
                label = stringResource(membershipChipLabel(state.state, state.protectionOn)),
                tone =
                    when {
                        // Trial wins; grace or protection off reads as grace.
                        state.state == AdultState.TRIAL -> StateChipTone.TRIAL
                        // A state that is neither trial nor grace, with protection off, shows the
                        // protection-off label but the GRACE tone.
                        state.state == AdultState.GRACE || !state.protectionOn -> StateChipTone.GRACE
                        else -> StateChipTone.PROTECTED
                    },
            )
        }
        // The expiry date, when known.
        state.expiresAtMs?.let { expiry ->
            Spacer(Modifier.height(MEMBERSHIP_GAP))
            // The expiry millis are formatted as a date in the state's zone and passed as the
            // format argument of rule_until.
            Text(
                text = stringResource(R.string.rule_until, UiFormats.date(expiry, state.zone)),
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
        // The period bar — shown only with protection on and a known fraction.
        state.periodFraction?.takeIf { state.protectionOn }?.let { fraction ->
            Spacer(Modifier.height(MEMBERSHIP_GAP))
            // The fraction is passed to the bar unchanged; this block runs only when it is
            // non-null and protection is on.
            UsageBar(
                fraction = fraction,
                color = ObtalioTheme.colors.accent,
                height = MEMBERSHIP_BAR,
            )
            // This small gap is drawn even when MembershipFigures ends up drawing nothing.
            Spacer(Modifier.height(Spacing.xs))
            MembershipFigures(state)
        }
        // When no renew action is offered, the card ends here; the chip, expiry and bar above are
        // still shown.
        if (!state.showRenew) return@ObtalioCard
        Spacer(Modifier.height(Spacing.lg))
        // With protection on the button reads as renew, with it off as subscribe. Both call the
        // same onRenew.
        val label = stringResource(if (state.protectionOn) R.string.renew_cta else R.string.subscribe_cta)
        // An urgent renewal gets the filled primary button; otherwise an accent-coloured ghost
        // button is used.
        if (state.renewUrgent) {
            PrimaryButton(label = label, onClick = onRenew)
        } else {
            GhostButton(text = label, onClick = onRenew, color = ObtalioTheme.colors.accent)
        }
    }
}

/**
 * String resource for the membership chip: trial, grace, or protection on/off.
 */
@androidx.annotation.StringRes
fun membershipChipLabel(
    state: AdultState?,
    protectionOn: Boolean,
): Int =
    when {
        // Trial and grace are checked before protectionOn, so they win whatever the protection
        // flag says.
        state == AdultState.TRIAL -> R.string.account_trial_chip
        state == AdultState.GRACE -> R.string.renewal_chip
        // A null state falls through to here. For example, (null, false) gives hero_protection_off
        // and (null, true) gives hero_protection_on.
        !protectionOn -> R.string.hero_protection_off
        else -> R.string.hero_protection_on
    }

/**
 * The day figures under the period bar: days protected so far and, outside grace, the days
 * left. Renders nothing when neither is known.
 */
@Composable
private fun MembershipFigures(state: AccountUiState) {
    // Days protected so far; null means unknown, and that column then stays empty.
    val protected = state.daysProtected
    // In grace the days-left figure is dropped even when known. For example, GRACE with daysLeft 3
    // gives left = null.
    val left = state.daysLeft.takeIf { state.state != AdultState.GRACE }
    // With both figures unknown, nothing is drawn.
    if (protected == null && left == null) return
    // Bottom alignment lines the days-left caption up with the bottom of the protected column.
    Row(verticalAlignment = Alignment.Bottom) {
        // Merged semantics let accessibility services read the number and its caption as one item.
        // The weight pushes the days-left text to the end of the row.
        Column(
            modifier = Modifier.weight(1f).semantics(mergeDescendants = true) {},
            horizontalAlignment = Alignment.Start,
        ) {
            if (protected != null) {
                Text(
                    text = UiFormats.number(protected),
                    style = MaterialTheme.typography.titleMedium.merge(numericStyle),
                    color = MaterialTheme.colorScheme.onSurface,
                )
                // The count is used only to pick the plural form; no format argument is passed,
                // and the figure itself is shown by the Text above.
                Text(
                    text =
                        pluralStringResource(
                            R.plurals.home_days_protected,
                            protected,
                        ),
                    style = ObtalioTheme.textStyles.caption,
                    color = ObtalioTheme.colors.textSoft,
                )
            }
        }
        if (left != null) {
            // The count is passed both as the plural quantity and as the format argument.
            Text(
                text = pluralStringResource(R.plurals.hero_days_left, left, left.toString()),
                style = ObtalioTheme.textStyles.caption,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Settings screen: appearance and language, security, permissions, notifications and about.
 * While the forgot-password flow is open it replaces the whole body.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onOpenPermissions: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: AccountViewModel = hiltViewModel(),
) {
    // The settings screen uses the same state and toast flows as the account tab.
    val uiState by viewModel.state.collectAsStateWithLifecycle()
    val toast by viewModel.toastMessage.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // rememberSaveable keeps the flag across configuration changes, so an open recovery flow stays
    // open after rotation.
    var showForgotPassword by androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf(false) }
    // Resolved here because the onDone lambda cannot call stringResource.
    val passwordSaved = stringResource(R.string.settings_password_saved)
    // The forgot-password flow takes over the screen; back closes it.
    if (showForgotPassword) {
        // Registered only while the flow is open, so system back closes the flow instead of
        // leaving settings.
        BackHandler { showForgotPassword = false }
        // Prefilled with the account email. Its onDone value is ignored.
        com.obtalio.adults.ui.onboarding.ForgotPasswordScreen(
            initialEmail = uiState.email,
            onBack = { showForgotPassword = false },
            onDone = { _ ->
                // On success the flow closes and a toast confirms the saved password.
                showForgotPassword = false
                viewModel.showToast(passwordSaved)
            },
        )
        // The early return skips the settings body and its toast host. The toast queued in onDone
        // therefore becomes visible once the body is composed again with the flag cleared.
        return
    }
    // The toast host is declared last, so it draws over the top bar and the list.
    Box(modifier = modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize(),
        ) {
            // The top bar sits outside the scrolling column, so it stays fixed while the settings
            // scroll.
            com.obtalio.core.design.components.ObtalioTopBar(
                title = stringResource(R.string.settings_title),
                onBack = onBack,
            )
            // Only this inner column scrolls; the section gap separates the three groups.
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = Spacing.gutter)
                        .padding(top = Spacing.md, bottom = Spacing.xl),
                verticalArrangement = Arrangement.spacedBy(Spacing.sectionGap),
                horizontalAlignment = Alignment.Start,
            ) {
                // Appearance and language.
                GroupedList(
                    listOf<@Composable () -> Unit>(
                        { AppearanceRow() },
                        {
                            // Reads the same LocalContext as the outer value, scoped to this row's
                            // lambda.
                            val context = LocalContext.current
                            // The value shows the current app language name. A tap opens the
                            // language settings through a remembered lambda that is rebuilt only
                            // when the context changes.
                            GroupedRow(
                                label = stringResource(R.string.settings_language),
                                glyph = Glyph.LIST,
                                value = com.obtalio.core.ui.appLanguageName(context),
                                showChevron = true,
                                onClick = androidx.compose.runtime.remember(context) {
                                    { com.obtalio.core.ui.openLanguageSettings(context) }
                                },
                            )
                        },
                    ),
                )

                // Security: app lock (when offered) and change password.
                SecurityGroup(
                    appLockEnabled = uiState.appLockEnabled,
                    onAppLock = androidx.compose.runtime.remember(viewModel) { viewModel::setAppLock },
                    onChangePassword = viewModel::changePassword,
                    onForgot = { showForgotPassword = true },
                )

                // Permissions, notifications and about.
                GroupedList(
                    listOf<@Composable () -> Unit>(
                        {
                            // Navigation to permissions is left to the caller's callback.
                            GroupedRow(
                                label = stringResource(R.string.settings_permissions),
                                glyph = Glyph.SHIELD,
                                onClick = onOpenPermissions,
                            )
                        },
                        {
                            // The intent comes from the view model and is started with the
                            // screen's context on each tap.
                            GroupedRow(
                                label = stringResource(R.string.settings_notifications),
                                glyph = Glyph.BELL,
                                onClick = {
                                    context.startActivity(viewModel.notificationSettingsIntent())
                                },
                            )
                        },
                        {
                            // No onClick is passed, so this row only shows the version from the
                            // state as its value.
                            GroupedRow(
                                label = stringResource(R.string.settings_about),
                                value = uiState.version,
                                showChevron = true,
                            )
                        },
                    ),
                )
            }
        }
        // Unlike the account tab, no bottom inset is passed here.
        ObtalioToastHost(message = toast, onDismiss = androidx.compose.runtime.remember(viewModel) { viewModel::dismissToast })
    }
}

/**
 * The theme picker row, used by this file's settings screen and visible within the module. It
 * reads the resolved mode for the current selection. On selection it stores the new mode and
 * recreates the activity. If the context is not an Activity, the mode is stored but nothing is
 * recreated.
 */
@Composable
internal fun AppearanceRow() {
    // One context serves to read the mode, store it, and recreate the activity.
    val context = LocalContext.current
    GroupedRow(
        label = stringResource(com.obtalio.core.design.R.string.theme_title),
        glyph = Glyph.EYE,
        content = {
            Spacer(Modifier.height(Spacing.sm))
            com.obtalio.core.design.components.ThemeSwitch(
                selected = com.obtalio.core.data.theme.AppThemeMode.resolved(context),
                onSelect = androidx.compose.runtime.remember(context) {
                    { mode ->
                        com.obtalio.core.data.theme.AppThemeMode.store(context, mode)
                        // Recreate the activity so the new theme applies.
                        (context as? android.app.Activity)?.recreate()
                    }
                },
                system = "system",
                light = "light",
                dark = "dark",
                fillWidth = true,
            )
        },
    )
}

/**
 * Security rows: the app-lock switch (hidden while [BIOMETRIC_APP_LOCK_OFFERED] is false) and
 * the change-password row, which expands into an inline form.
 */
@Composable
private fun SecurityGroup(
    appLockEnabled: Boolean,
    onAppLock: (Boolean) -> Unit,
    onChangePassword: (current: String, next: String, messages: PasswordMessages) -> Unit,
    onForgot: () -> Unit,
) {
    // Plain remember, so the open flag and both fields reset on a configuration change. They also
    // reset whenever this group leaves composition, such as while the forgot-password flow
    // replaces the body.
    var passwordOpen by androidx.compose.runtime.remember { mutableStateOf(false) }
    var currentPassword by androidx.compose.runtime.remember { mutableStateOf("") }
    var newPassword by androidx.compose.runtime.remember { mutableStateOf("") }
    // Resolved here, since string resources can't be read inside the click handler.
    val messages =
        PasswordMessages(
            saved = stringResource(R.string.settings_password_saved),
            tooShort = stringResource(R.string.settings_password_short),
            wrongCurrent = stringResource(R.string.settings_password_wrong),
            offline = stringResource(R.string.offline),
            failed =
                stringResource(
                    R.string.auth_refused,
                ),
        )
    // The list is rebuilt on each recomposition, so its rows follow BIOMETRIC_APP_LOCK_OFFERED and
    // passwordOpen.
    GroupedList(
        buildList {
            // When offered, the whole row carries the toggleable modifier with a switch role. The
            // trailing switch gets null as its second argument, so the row handles the change.
            if (BIOMETRIC_APP_LOCK_OFFERED) {
                add {
                    val lockModifier =
                        Modifier.toggleable(
                            value = appLockEnabled,
                            role = Role.Switch,
                            onValueChange = onAppLock,
                        )
                    GroupedRow(
                        label = stringResource(R.string.settings_app_lock),
                        glyph = Glyph.FINGERPRINT,
                        modifier = lockModifier,
                        trailing = { ObtalioSwitch(appLockEnabled, null) },
                    )
                }
            }
            // Each tap flips passwordOpen, and expanded mirrors it.
            add {
                GroupedRow(
                    label = stringResource(R.string.settings_password),
                    glyph = Glyph.KEY,
                    onClick = { passwordOpen = !passwordOpen },
                    expanded = passwordOpen,
                )
            }
            // The form row exists only while passwordOpen is true.
            if (passwordOpen) {
                // The form is one more row inside the same group.
                add {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(Spacing.rowPaddingHorizontal),
                        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
                    ) {
                        // Entered text is kept in currentPassword until save or reset.
                        com.obtalio.core.design.components.ObtalioTextField(
                            value = currentPassword,
                            onValueChange = { currentPassword = it },
                            label = stringResource(R.string.settings_password_current),
                            isPassword = true,
                        )
                        // Forgot the current password: hand off to the recovery flow.
                        com.obtalio.core.design.components.TextAction(
                            label = stringResource(com.obtalio.core.design.R.string.forgot_link),
                            onClick = onForgot,
                            modifier = Modifier.align(Alignment.End),
                        )
                        // Entered text is kept in newPassword; this composable applies no length
                        // check itself.
                        com.obtalio.core.design.components.ObtalioTextField(
                            value = newPassword,
                            onValueChange = { newPassword = it },
                            label = stringResource(R.string.settings_password_new),
                            isPassword = true,
                        )
                        // Save passes both values and the pre-resolved messages to
                        // onChangePassword, then closes the form and clears both fields right
                        // after the call, whatever onChangePassword does with them.
                        PrimaryButton(
                            label = stringResource(R.string.common_save),
                            onClick = {
                                onChangePassword(currentPassword, newPassword, messages)
                                passwordOpen = false
                                currentPassword = ""
                                newPassword = ""
                            },
                        )
                    }
                }
            }
        },
    )
}

/**
 * Used both for the bitmap request and for the drawn avatar, so the loaded image is requested at
 * the size it is shown.
 */
private val AVATAR_SIZE = 64.dp
