/*
 * Builds the app's whole navigation graph: an onboarding sub-graph, the tab shell with its pushed
 * sub-screens, and a floating bottom bar drawn over the NavHost. The current route is read as
 * state on each recomposition, so the bar appears only while a tab destination is on top. Tab
 * destinations and pushed destinations get different bottom insets through the tab and pushed
 * wrappers. Transitions are chosen per navigation: tab-to-tab moves fade, and every other move
 * slides horizontally with a parallax drift mirrored in RTL. Tab switches go through
 * navigateToTab, which saves and restores each tab's own back stack.
 */
package com.obtalio.adults.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.navigation
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.obtalio.adults.R
import com.obtalio.adults.selfbind.SelfBindEntry
import com.obtalio.adults.share.SetupExportScreen
import com.obtalio.adults.share.SetupImportScreen
import com.obtalio.adults.ui.account.AccountScreen
import com.obtalio.adults.ui.account.DevicesScreen
import com.obtalio.adults.ui.account.ProfileScreen
import com.obtalio.adults.ui.account.ReferralScreen
import com.obtalio.adults.ui.account.RenewScreen
import com.obtalio.adults.ui.account.SettingsScreen
import com.obtalio.adults.ui.home.HomeScreen
import com.obtalio.adults.ui.home.ModeTarget
import com.obtalio.adults.ui.modes.AppPickerScreen
import com.obtalio.adults.ui.modes.CustomModeEditScreen
import com.obtalio.adults.ui.modes.ModesScreen
import com.obtalio.adults.ui.modes.PickerTarget
import com.obtalio.adults.ui.modes.SleepSetupScreen
import com.obtalio.adults.ui.modes.StrictSetupScreen
import com.obtalio.adults.ui.onboarding.AuthScreen
import com.obtalio.adults.ui.onboarding.OnboardingViewModel
import com.obtalio.adults.ui.onboarding.PermissionsScreen
import com.obtalio.adults.ui.onboarding.WelcomeScreen
import com.obtalio.adults.ui.reports.ReportsScreen
import com.obtalio.adults.ui.rules.RulesScreen
import com.obtalio.core.design.Motion
import com.obtalio.core.design.components.Glyph
import com.obtalio.core.design.components.GlyphIcon
import com.obtalio.core.design.components.NavBarStyle
import com.obtalio.core.design.components.NavItem
import com.obtalio.core.design.components.ObtalioNavigationBar

/** Root tab route of the shell. */
const val SHELL_ROOT: String = AdultsRoutes.HOME

/** Saved-state flag asking the Modes tab to surface its Study sheet. */
private const val OPEN_STUDY_SHEET = "open_study_sheet"
/**
 * Divisor for the drift of the screen underneath; with a 1080 px wide screen the covered screen
 * moves 1080 / 4 = 270 px while the new one travels the full 1080.
 */
private const val PARALLAX = 4
/**
 * One 320 ms spec shared by every push and pop slide, so all sliding moves last the same time.
 */
private val SLIDE_SPEC =
  tween<IntOffset>(320, easing = Motion.rise)
/**
 * Same 320 ms and easing as the slide, so the fade and the slide end together.
 */
private val FADE_SPEC = tween<Float>(320, easing = Motion.rise)
/**
 * Tab fades are shorter, 200 ms, with the tween's default easing.
 */
private val TAB_SPEC = tween<Float>(200)

/** The whole app graph: onboarding, the five-tab shell, and the managed sub-screens. */
@Composable
fun AdultsNavGraph(
  startDestination: String,
  onDeviceOwnerChanged: () -> Unit,
  modifier: Modifier = Modifier,
  navController: NavHostController = rememberNavController(),
) {
  // Collected as state so that each navigation recomposes this function and updates the bar's
  // visibility; it is null until the graph has a current entry.
  val current = navController.currentBackStackEntryAsState().value?.destination?.route
  // Multiplies every horizontal offset below; in RTL a push slides in from the left edge instead
  // of the right.
  val sign = if (LocalLayoutDirection.current == LayoutDirection.Rtl) -1 else 1
  // The bar is declared after the NavHost, so it draws on top of the screens rather than taking
  // space from them.
  Box(modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
    NavHost(
      navController = navController,
      startDestination = startDestination,

      // The NavHost reserves only the top and horizontal system-bar insets;
      // the bottom inset is handled per destination.
      modifier =
        Modifier.fillMaxSize()
          .windowInsetsPadding(WindowInsets.systemBars.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)),
      // Horizontal parallax keyed to layout direction: sign is +1 in LTR and
      // -1 in RTL, so the mirrored layout's metaphor still reads.

      // Tab switches fade; everything else is a directional parallax shift.
      enterTransition = { if (betweenTabs()) tabEnter() else pushEnter(sign) },
      exitTransition = { if (betweenTabs()) tabExit() else pushExit(sign) },
      popEnterTransition = { if (betweenTabs()) tabEnter() else popEnter(sign) },
      popExitTransition = { if (betweenTabs()) tabExit() else popExit(sign) },
    ) {
      // The onboarding routes sit in a nested graph named "onboarding", which onboardingViewModel
      // and the final popUpTo both look up by that name.
      onboardingGraph(navController, onDeviceOwnerChanged)
      shellGraph(navController)

      // Self-bind entry, pushed at the root graph; completion is reported
      // through the onDeviceOwnerChanged callback.
      pushed(AdultsRoutes.NOT_MANAGED) { SelfBindEntry.Screen(onDeviceOwnerChanged) }
    }
    // Null (no entry yet) and every pushed or onboarding route fail this check, so the bar shows
    // only on the tab routes.
    if (current in AdultsRoutes.TABS) {
      ShellNavigationBar(
        navController,
        current,
        Modifier.align(Alignment.BottomCenter),
      )
    }
  }
}

/** A shell tab: bottom keyboard inset only. */
private fun androidx.navigation.NavGraphBuilder.tab(
  route: String,
  content: @Composable (NavBackStackEntry) -> Unit,
) {
  // Tabs pad only for the keyboard, so their content extends into the system navigation bar area
  // where the floating bar sits.
  composable(route) {
    Box(
      Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.ime.only(WindowInsetsSides.Bottom)),
    ) { content(it) }
  }
}

/**
 * A pushed screen: nav-bar + keyboard insets. [footUnderBar] opts out of the
 * nav-bar inset, leaving only the keyboard inset (e.g. Renew).
 */
private fun androidx.navigation.NavGraphBuilder.pushed(
  route: String,
  arguments: List<NamedNavArgument> = emptyList(),
  footUnderBar: Boolean = false,
  content: @Composable (NavBackStackEntry) -> Unit,
) {
  // The arguments list lets routes with placeholders, such as the app picker, declare typed
  // arguments.
  composable(route, arguments) {
    val insets =
      if (footUnderBar) WindowInsets.ime else WindowInsets.navigationBars.union(WindowInsets.ime)
    Box(Modifier.fillMaxSize().windowInsetsPadding(insets.only(WindowInsetsSides.Bottom))) {
      content(it)
    }
  }
}

/**
 * Welcome leads to Auth and then to Permissions, and all three screens receive the same
 * graph-scoped OnboardingViewModel.
 */
private fun androidx.navigation.NavGraphBuilder.onboardingGraph(
  controller: NavHostController,
  onDeviceOwnerChanged: () -> Unit,
) {
  navigation(AdultsRoutes.WELCOME, route = "onboarding") {
    pushed(AdultsRoutes.WELCOME) {
      WelcomeScreen(
        onStart = { controller.navigate(AdultsRoutes.AUTH) },
        onDeactivated = onDeviceOwnerChanged,
        viewModel = onboardingViewModel(controller, it),
      )
    }
    pushed(AdultsRoutes.AUTH) {
      AuthScreen(
        onBack = controller::popBackStack,
        onDone = {
          controller.navigate(AdultsRoutes.PERMISSIONS) {
            // Removing Welcome and everything above it leaves Permissions with no onboarding
            // screen beneath, which matches its null onBack.
            popUpTo(AdultsRoutes.WELCOME) { inclusive = true }
          }
        },
        viewModel = onboardingViewModel(controller, it),
      )
    }
    pushed(AdultsRoutes.PERMISSIONS) { entry ->
      val model = onboardingViewModel(controller, entry)
      // Passing a null onBack here, unlike the settings copy of this screen, gives no back action
      // out of the last onboarding step.
      PermissionsScreen(
        onBack = null,
        onContinue = {
          // Persist the completion BEFORE the graph is torn down.
          model.finishOnboarding()
          controller.navigate(SHELL_ROOT) { popUpTo("onboarding") { inclusive = true } }
        },
        viewModel = model,
      )
    }
  }
}

/** Shared VM scoped to the onboarding graph so the fields survive the steps. */
@Composable
private fun onboardingViewModel(
  controller: NavHostController,
  entry: NavBackStackEntry,
): OnboardingViewModel {
  // getBackStackEntry throws if no "onboarding" entry is on the back stack, so this may only run
  // from destinations inside that graph; keying on entry repeats the lookup only when the
  // destination changes.
  val owner = remember(entry) { controller.getBackStackEntry("onboarding") }
  // Scoping to the graph entry gives every step the same instance, and it is cleared once the
  // popUpTo("onboarding") inclusive in Permissions removes that entry.
  return hiltViewModel(owner)
}

/**
 * Tabs and pushed screens are registered directly in the root graph, so SHELL_ROOT is a plain
 * route that other navigations can pop up to.
 */
private fun androidx.navigation.NavGraphBuilder.shellGraph(controller: NavHostController) {
  tab(SHELL_ROOT) {
    HomeScreen(
      onOpenMode = { target ->
        when (target) {
          // Study's home is the Modes tab; the flag surfaces its sheet there.
          ModeTarget.STUDY -> {
            // Order matters: navigate updates currentBackStackEntry at once, so the flag is
            // written to the Modes entry; writing it first would mark Home's entry instead.
            controller.navigateToTab(AdultsRoutes.MODES)
            controller.currentBackStackEntry
              ?.savedStateHandle
              ?.set(OPEN_STUDY_SHEET, true)
          }
          // Sleep and Strict open as pushed screens over Home rather than switching tabs.
          ModeTarget.SLEEP -> controller.navigate(AdultsRoutes.SLEEP_SETUP)
          ModeTarget.STRICT -> controller.navigate(AdultsRoutes.STRICT_SETUP)
        }
      },
      onOpenRules = { controller.navigateToTab(AdultsRoutes.RULES) },
      onRenew = { controller.navigate(AdultsRoutes.RENEW) },
    )
  }
  // The flag defaults to false, and onStudyOpened sets it back to false, so the sheet opens
  // once per request instead of on every return to the tab.
  tab(AdultsRoutes.MODES) { entry ->
    val openStudy =
      entry.savedStateHandle
        .getStateFlow(OPEN_STUDY_SHEET, false)
        .collectAsStateWithLifecycle()
        .value
    // The edit route is built by hand as "modes/custom/<id>", so it must keep matching the
    // CUSTOM_MODE_EDIT pattern, whose "clientId" argument is read below.
    ModesScreen(
      openStudyOnArrival = openStudy,
      onStudyOpened = { entry.savedStateHandle[OPEN_STUDY_SHEET] = false },
      onOpenSleep = { controller.navigate(AdultsRoutes.SLEEP_SETUP) },
      onOpenStrict = { controller.navigate(AdultsRoutes.STRICT_SETUP) },
      onOpenStudyPicker = { controller.navigate(AdultsRoutes.appPicker(PickerTarget.STUDY)) },
      onNewCustomMode = { controller.navigate(AdultsRoutes.CUSTOM_MODE_NEW) },
      onEditCustomMode = { clientId -> controller.navigate("modes/custom/$clientId") },
    )
  }
  // A null clientId is passed for the create path; the edit route below supplies the id.
  pushed(AdultsRoutes.CUSTOM_MODE_NEW) {
    CustomModeEditScreen(clientId = null, onDone = controller::popBackStack)
  }
  // No navArgument is declared for this route, so clientId is read as an untyped string and is
  // null if it is absent.
  pushed(AdultsRoutes.CUSTOM_MODE_EDIT) { entry ->
    CustomModeEditScreen(
      clientId = entry.arguments?.getString("clientId"),
      onDone = controller::popBackStack,
    )
  }
  pushed(AdultsRoutes.SLEEP_SETUP) {
    SleepSetupScreen(
      onBack = controller::popBackStack,
      onEditApps = { controller.navigate(AdultsRoutes.appPicker(PickerTarget.SLEEP)) },
    )
  }
  pushed(AdultsRoutes.STRICT_SETUP) {
    // Both finishing and backing out return to whatever screen pushed Strict setup.
    StrictSetupScreen(onBack = controller::popBackStack, onStarted = controller::popBackStack)
  }
  // The picker opts out of the nav-bar inset, as Renew does, and keeps only the keyboard inset.
  pushed(
    AdultsRoutes.APP_PICKER,
    arguments = listOf(navArgument(AdultsRoutes.ARG_TARGET) { type = NavType.StringType }),
    footUnderBar = true,
  ) { entry ->
    val target =
      PickerTarget.entries.find {
        // Matching ignores case, so "sleep" selects SLEEP; a missing or unknown value falls back
        // to STUDY.
        it.name.equals(entry.arguments?.getString(AdultsRoutes.ARG_TARGET), ignoreCase = true)
      } ?: PickerTarget.STUDY
    AppPickerScreen(target = target, onBack = controller::popBackStack)
  }
  tab(AdultsRoutes.RULES) {
    RulesScreen()
  }
  tab(AdultsRoutes.REPORTS) {
    ReportsScreen()
  }
  tab(AdultsRoutes.ACCOUNT) {
    AccountScreen(
      onOpenRenew = { controller.navigate(AdultsRoutes.RENEW) },
      onOpenSettings = { controller.navigate(AdultsRoutes.SETTINGS) },
      onOpenProfile = { controller.navigate(AdultsRoutes.PROFILE) },
      onOpenExport = { controller.navigate(AdultsRoutes.SETUP_EXPORT) },
      onOpenImport = { controller.navigate(AdultsRoutes.SETUP_IMPORT) },
      onOpenReferral = { controller.navigate(AdultsRoutes.REFERRAL) },
      onOpenDevices = { controller.navigate(AdultsRoutes.DEVICES) },
    )
  }
  // Export and import are pushed from the Account tab and return to it on back.
  pushed(AdultsRoutes.SETUP_EXPORT) {
    SetupExportScreen(onBack = controller::popBackStack)
  }
  pushed(AdultsRoutes.SETUP_IMPORT) {
    SetupImportScreen(onBack = controller::popBackStack)
  }
  // No nav-bar inset here.
  pushed(AdultsRoutes.RENEW, footUnderBar = true) {
    RenewScreen(onBack = controller::popBackStack)
  }
  pushed(AdultsRoutes.DEVICES) {
    DevicesScreen(onBack = controller::popBackStack)
  }
  pushed(AdultsRoutes.REFERRAL) {
    ReferralScreen(onBack = controller::popBackStack)
  }
  pushed(AdultsRoutes.PROFILE) {
    ProfileScreen(onBack = controller::popBackStack)
  }
  // Reuses the onboarding permissions screen with both callbacks popping back; no viewModel is
  // passed here, so it is not the onboarding-graph instance.
  pushed(AdultsRoutes.PERMISSIONS_SETTINGS) {
    PermissionsScreen(
      onBack = controller::popBackStack,
      onContinue = controller::popBackStack,
    )
  }
  pushed(AdultsRoutes.SETTINGS) {
    SettingsScreen(
      onBack = controller::popBackStack,
      onOpenPermissions = { controller.navigate(AdultsRoutes.PERMISSIONS_SETTINGS) },
    )
  }
}

/** Tab switch that keeps each tab's state and never stacks duplicates. */
private fun NavHostController.navigateToTab(route: String) {
  // Starting from Home → Modes → SleepSetup, tapping Rules pops Modes and SleepSetup and saves
  // them; tapping Modes later restores both, with SleepSetup on top.
  navigate(route) {
    popUpTo(SHELL_ROOT) { saveState = true }
    // Re-tapping the tab that is already on top does not push a second copy.
    launchSingleTop = true
    restoreState = true
  }
}

@Composable
private fun ShellNavigationBar(
  controller: NavHostController,
  currentRoute: String?,
  modifier: Modifier = Modifier,
) {
  // Labels are matched to routes by index, so their order must follow AdultsRoutes.TABS; a longer
  // TABS list would index past the end of this list.
  val labels =
    listOf(
      stringResource(R.string.nav_home),
      stringResource(R.string.nav_modes),
      stringResource(R.string.nav_rules),
      stringResource(R.string.nav_reports),
      stringResource(R.string.nav_account),
    )
  // Glyphs use the same index order as the labels and TABS.
  val glyphs = listOf(Glyph.HOME, Glyph.TOGGLES, Glyph.LIST, Glyph.BARS, Glyph.USER)
  val style = NavBarStyle.FLOATING
  val items =
    AdultsRoutes.TABS.mapIndexed { index, route ->
      NavItem(
        label = labels[index],
        selected = currentRoute == route,
        onClick = { controller.navigateToTab(route) },
        icon = { GlyphIcon(glyphs[index], size = TAB_ICON_SIZE) },
      )
    }
  // Each item's onClick goes through navigateToTab, so tapping the bar never grows the back stack.
  ObtalioNavigationBar(items, modifier = modifier, style = style)
}

/** Both ends are main tabs. */
private fun AnimatedContentTransitionScope<NavBackStackEntry>.betweenTabs(): Boolean =
  initialState.destination.route in AdultsRoutes.TABS &&
    targetState.destination.route in AdultsRoutes.TABS

/** Push: enter slides in from the +direction edge; exit drifts a quarter the other way. */
private fun pushEnter(sign: Int): EnterTransition =
  slideInHorizontally(SLIDE_SPEC) { sign * it } + fadeIn(FADE_SPEC)

/**
 * In LTR on a 1080 px screen, the pushed screen enters from +1080 and the old one drifts to −270
 * while both fade.
 */
private fun pushExit(sign: Int): ExitTransition =
  slideOutHorizontally(SLIDE_SPEC) { -sign * it / PARALLAX } + fadeOut(FADE_SPEC)

/** Pop: reversed — exit slides out the +edge, enter comes back from a quarter offset. */
private fun popEnter(sign: Int): EnterTransition =
  slideInHorizontally(SLIDE_SPEC) { -sign * it / PARALLAX } + fadeIn(FADE_SPEC)

/**
 * Pop mirrors push: the leaving screen slides out the full width toward +sign, while popEnter
 * brings the revealed screen back from a quarter width.
 */
private fun popExit(sign: Int): ExitTransition =
  slideOutHorizontally(SLIDE_SPEC) { sign * it } + fadeOut(FADE_SPEC)

/**
 * Tab switches use a plain crossfade with no horizontal movement.
 */
private fun tabEnter(): EnterTransition = fadeIn(TAB_SPEC)

private fun tabExit(): ExitTransition = fadeOut(TAB_SPEC)

/**
 * Icon size for every bar item, applied to each GlyphIcon in ShellNavigationBar.
 */
private val TAB_ICON_SIZE = 22.dp
