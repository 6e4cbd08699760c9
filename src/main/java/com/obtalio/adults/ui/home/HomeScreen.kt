package com.obtalio.adults.ui.home

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obtalio.adults.R
import com.obtalio.adults.ui.UiFormats
import com.obtalio.adults.ui.components.RULE_ROW_ICON
import com.obtalio.adults.ui.components.RuleListRow
import com.obtalio.adults.ui.lock.KioskClocks
import com.obtalio.core.design.Motion
import com.obtalio.core.design.Spacing
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.components.AppIcon
import com.obtalio.core.design.components.EmptyState
import com.obtalio.core.design.components.IconPlate
import com.obtalio.core.design.components.Glyph
import com.obtalio.core.design.components.groupedPosition
import com.obtalio.core.design.components.KhatamMark
import com.obtalio.core.design.components.LatticeBackdrop
import com.obtalio.core.design.components.LiveSessionCard
import com.obtalio.core.design.components.ModeTile
import com.obtalio.core.design.components.OfflineStrip
import com.obtalio.core.design.components.PrimaryButton
import com.obtalio.core.design.components.PullToRefresh
import com.obtalio.core.design.components.ScreenTitle
import com.obtalio.core.design.components.SealCount
import com.obtalio.core.design.components.SealDial
import com.obtalio.core.design.components.SealDormant
import com.obtalio.core.design.components.SectionHeader
import com.obtalio.core.design.components.StateChip
import com.obtalio.core.design.components.StateChipTone
import com.obtalio.core.design.components.StatItem
import com.obtalio.core.design.components.StatStrip
import com.obtalio.core.design.components.ObtalioToastHost
import com.obtalio.core.design.components.goldGlow
import com.obtalio.core.design.components.navBarClearance
import com.obtalio.core.engine.model.SessionType

private val SECTION_PADDING = Modifier.padding(top = Spacing.xl, bottom = Spacing.sm)

// Logo + wordmark, quietly: a small mark beside the title, not a hero.
private val HEADER_MARK = 24.dp
private val HEADER_MARK_GAP = 10.dp

// The seal occupies the top of the page: a hero, not an ornament.
private val HERO_HEIGHT = 264.dp
private val HERO_GLOW = 210.dp
private val UNCOUNTED_MARK = 56.dp

// Minimum width of the primary action — enough to read as a button, wide
// enough to sit centered under the seal.
private val ACTION_MIN_WIDTH = 220.dp

// Gap between the mode tiles.
private val MODE_TILE_SPACING = 10.dp

// Lattice trace in the hero: a watermark, dimmer while dormant than while lit.
private const val DORMANT_LATTICE = 0.025f
private const val LIT_LATTICE = 0.055f

// The snapshot shows a glance of rules, not all of them: three rows, then the
// full list behind "All rules".
private const val SNAPSHOT_ROWS = 3

/**
 * The state-aware home: the seal hero with its dial, the mode tiles (or the
 * live-session card while a session runs), today's stats and a snapshot of
 * the rules.
 */
@Composable
fun HomeScreen(
  onOpenMode: (ModeTarget) -> Unit,
  onOpenRules: () -> Unit,
  onRenew: () -> Unit,
  modifier: Modifier = Modifier,
  viewModel: HomeViewModel = hiltViewModel(),
) {
  val state by viewModel.state.collectAsStateWithLifecycle()
  val toast by viewModel.toastMessage.collectAsStateWithLifecycle()
  val refreshing by viewModel.refreshing.collectAsStateWithLifecycle()
  // Resolved here because endSession runs later from a click, outside composition, where
  // stringResource cannot be called.
  val blockedToast = stringResource(R.string.session_mandatory)
  // blockedToast is a key, so the end-session lambda is rebuilt with the current string when
  // resources change, rather than keeping a stale one.
  val actions =
    remember(viewModel, onOpenMode, onOpenRules, onRenew, blockedToast) {
      HomeActions(
        onOpenMode = onOpenMode,
        onOpenRules = onOpenRules,
        onRenew = onRenew,
        onEndSession = { viewModel.endSession(blockedToast) },
        onGrantUsage = viewModel::openUsageAccessSettings,
        onDismissToast = viewModel::dismissToast,
        onRefresh = viewModel::refresh,
      )
    }
  HomeContent(state, toast, actions, modifier, refreshing)
}

@Composable
internal fun HomeContent(
  state: HomeUiState,
  toast: String?,
  actions: HomeActions,
  modifier: Modifier = Modifier,
  refreshing: Boolean = false,
) {
  Box(modifier.fillMaxSize()) {
    // Pull-to-refresh over the page.
    PullToRefresh(refreshing, actions.onRefresh, Modifier.fillMaxSize()) {
      HomePage(state, actions)
    }
    // The toast host sits outside PullToRefresh, so it stays fixed while the page scrolls or is
    // pulled.
    ObtalioToastHost(toast, actions.onDismissToast, bottomInset = navBarClearance())
  }
}

@Composable
private fun HomePage(state: HomeUiState, actions: HomeActions) {
  Box(Modifier.fillMaxSize()) {
    val scroll = rememberScrollState()
    Column(Modifier.fillMaxSize().verticalScroll(scroll)) {
      // zIndex(1f) draws the header over the later column that holds the hero, so the hero's
      // backdrop and glow do not paint over it.
      HomeHeader(Modifier.zIndex(1f))
      if (!state.online) {
        // Same as the header: the offline strip draws above the hero.
        OfflineStrip(stringResource(R.string.offline), Modifier.zIndex(1f))
      }
      Column(Modifier.fillMaxWidth().padding(horizontal = Spacing.gutter)) {
        SealHero(state, actions)
        SectionHeader(stringResource(R.string.nav_modes), SECTION_PADDING)
        if (state.session != null) {
          LiveSession(state, actions.onEndSession)
        } else {
          ModeTiles(state, actions.onOpenMode)
        }
        SectionHeader(stringResource(R.string.home_today), SECTION_PADDING)
        StatStrip(
          listOf(
            StatItem(
              UiFormats.hoursMinutes(state.totals.screenMinutes),
              stringResource(R.string.stats_screen_time),
            ),
            StatItem(UiFormats.number(state.totals.opens), stringResource(R.string.stats_opens)),
            StatItem(
              UiFormats.number(state.totals.blockedAttempts),
              stringResource(R.string.stats_blocked_attempts),
            ),
          ),
          animateReveal = !state.loading && state.chip == SubscriptionChip.OFF,
        )
        SectionHeader(
          stringResource(R.string.home_rules),
          SECTION_PADDING,
          action = stringResource(R.string.home_all_rules),
          onAction = actions.onOpenRules,
        )
        RulesSnapshot(state, actions.onOpenRules)
        // Clear the floating bottom nav.
        Spacer(Modifier.height(Spacing.sm + navBarClearance()))
      }
    }
  }
}

/** Logo + wordmark: a small mark beside the screen title. */
@Composable
private fun HomeHeader(modifier: Modifier = Modifier) {
  Row(
    modifier.fillMaxWidth()
      .padding(start = Spacing.gutter, end = Spacing.gutter, top = Spacing.sm, bottom = Spacing.xxs),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    KhatamMark(HEADER_MARK)
    Spacer(Modifier.width(HEADER_MARK_GAP))
    ScreenTitle(stringResource(R.string.nav_home), Modifier.weight(1f))
  }
}

/**
 * The seal as the protection gauge: the lattice watermark and the dial on
 * top, then the chip, the caption and the action beneath it.
 */
@Composable
private fun SealHero(state: HomeUiState, actions: HomeActions) {
  // A loading hero claims nothing: no chip, no caption, no action.
  val protected = !state.loading && state.chip != SubscriptionChip.OFF
  Box(Modifier.fillMaxWidth().height(HERO_HEIGHT), contentAlignment = Alignment.Center) {
    // The lattice trace is the page's watermark: brighter while protected,
    // dimmer when unlit.
    LatticeBackdrop(
      Modifier.matchParentSize(),
      strength = if (protected) LIT_LATTICE else DORMANT_LATTICE,
    )
    // The gold halo only exists while protection does.
    Box(
      if (protected) Modifier.goldGlow(radius = HERO_GLOW, animated = true) else Modifier,
      contentAlignment = Alignment.Center,
    ) {
      SealFace(state, protected)
    }
  }
  // While loading, only the dial box is laid out: no chip, caption or action, and no space kept
  // for them.
  if (state.loading) return
  Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
    HeroChip(state)
    heroCaption(state)?.let {
      Spacer(Modifier.height(Spacing.xs))
      Text(
        it,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = ObtalioTheme.textStyles.caption,
        textAlign = TextAlign.Center,
      )
    }
    HeroAction(state, actions)
  }
}

/** The dial face by state: the day count, the dormant seal, or the uncounted mark. */
@Composable
private fun SealFace(state: HomeUiState, protected: Boolean) {
  val days = state.daysProtected
  // The plural is only looked up when a day count exists; otherwise daysWord stays null.
  val daysWord = days?.let { pluralStringResource(R.plurals.home_days_protected, it) }
  val statusDescription =
    when {
      // An empty description means the dial announces nothing while loading, matching the empty
      // face below.
      state.loading -> "" // loading claims nothing — no status readout at all
      !protected -> stringResource(R.string.hero_protection_off)
      days != null -> "${UiFormats.number(days)} $daysWord"
      else -> stringResource(R.string.hero_protection_on)
    }
  SealDial(
    protected = protected,
    periodFraction = state.periodFraction,
    statusDescription = statusDescription,
    sweepColor = arcTint(state.chip),
  ) {
    when {
      state.loading -> {} // empty dial while loading
      !protected -> SealDormant()
      // daysWord is non-null whenever days is, but the compiler cannot see that, so both are
      // checked before SealCount takes them as non-null.
      days != null && daysWord != null ->
        SealCount(UiFormats.number(days), daysWord)
      else -> KhatamMark(UNCOUNTED_MARK) // protected, count not yet known
    }
  }
}

/** Amber while expiring, red in grace; otherwise the dial keeps its own tint. */
@Composable
private fun arcTint(chip: SubscriptionChip): Color? =
  when (chip) {
    // A null tint leaves the dial's own sweep color for protected, trial and off.
    SubscriptionChip.EXPIRING -> ObtalioTheme.colors.warning
    SubscriptionChip.GRACE -> ObtalioTheme.colors.danger
    else -> null
  }

/** The state as one authoritative chip: protected / trial / expiring / grace / off. */
@Composable
private fun HeroChip(state: HomeUiState) {
  val (label, tone) =
    when (state.chip) {
      SubscriptionChip.PROTECTED ->
        stringResource(R.string.hero_protection_on) to StateChipTone.PROTECTED
      // chipDays serves both as the plural quantity and as the number shown in the text.
      SubscriptionChip.EXPIRING ->
        pluralStringResource(
          R.plurals.state_expires_in,
          state.chipDays,
          state.chipDays.toString(),
        ) to StateChipTone.EXPIRING
      SubscriptionChip.GRACE -> stringResource(R.string.renewal_chip) to StateChipTone.GRACE
      SubscriptionChip.TRIAL ->
        stringResource(R.string.account_trial_chip) to StateChipTone.TRIAL
      // Off shares the grace tone for its chip.
      SubscriptionChip.OFF ->
        stringResource(R.string.hero_protection_off) to StateChipTone.GRACE
    }
  StateChip(label, tone)
}

/** The truthful line under the chip: days left, lifetime, grace days, or nothing. */
@Composable
private fun heroCaption(state: HomeUiState): String? =
  when (state.chip) {
    SubscriptionChip.PROTECTED ->
      when {
        state.lifetime -> stringResource(R.string.redeem_lifetime)
        // The lifetime check comes first, so a lifetime plan never shows a days-left count.
        state.daysLeft != null ->
          pluralStringResource(R.plurals.hero_days_left, state.daysLeft, state.daysLeft.toString())
        else -> null
      }
    SubscriptionChip.TRIAL ->
      pluralStringResource(R.plurals.hero_days_left, state.chipDays, state.chipDays.toString())
    // Expiring says its own count in the chip; off has nothing to add.
    SubscriptionChip.EXPIRING, SubscriptionChip.OFF -> null
    SubscriptionChip.GRACE ->
      pluralStringResource(R.plurals.hero_grace_days, state.chipDays, state.chipDays.toString())
  }

/** The one act under the caption: subscribe, renew, or grant usage — never all. */
@Composable
private fun HeroAction(state: HomeUiState, actions: HomeActions) {
  val (label, onClick) =
    when (state.action) {
      // NONE returns before the spacer, so no gap is left under the caption when there is no
      // action.
      HomeAction.NONE -> return
      // Subscribe and renew both route to onRenew; only the label differs.
      HomeAction.SUBSCRIBE -> stringResource(R.string.subscribe_cta) to actions.onRenew
      HomeAction.RENEW -> stringResource(R.string.renew_cta) to actions.onRenew
      HomeAction.GRANT_USAGE -> stringResource(R.string.home_grant_usage) to actions.onGrantUsage
    }
  Spacer(Modifier.height(Spacing.lg))
  PrimaryButton(
    label,
    onClick,
    modifier =
      Modifier.widthIn(min = ACTION_MIN_WIDTH).width(IntrinsicSize.Max),
  )
}

/** The three mode tiles in one row, each filling the height of the tallest. */
@Composable
private fun ModeTiles(state: HomeUiState, onOpenMode: (ModeTarget) -> Unit) {
  // Tiles show as locked while protection is off.
  val locked = !state.loading && state.chip == SubscriptionChip.OFF
  // The IntrinsicSize.Min height, together with fillMaxHeight on each tile, makes every tile as
  // tall as the tallest.
  Row(
    Modifier.fillMaxWidth().height(IntrinsicSize.Min),
    horizontalArrangement = Arrangement.spacedBy(MODE_TILE_SPACING),
    verticalAlignment = Alignment.Top,
  ) {
    // One shared modifier: weight(1f) splits the width left after spacing equally among the three
    // tiles.
    val tileModifier = Modifier.weight(1f).fillMaxHeight()
    ModeTile(
      title = stringResource(R.string.mode_sleep),
      caption = stringResource(R.string.common_edit),
      glyph = Glyph.MOON,
      onClick = { onOpenMode(ModeTarget.SLEEP) },
      modifier = tileModifier,
      active = state.sleepEnabled,
      locked = locked,
    )
    ModeTile(
      stringResource(R.string.mode_study),
      stringResource(R.string.study_start),
      Glyph.BOOK,
      { onOpenMode(ModeTarget.STUDY) },
      tileModifier,
      locked = locked,
    )
    ModeTile(
      stringResource(R.string.mode_strict),
      stringResource(R.string.strict_start),
      Glyph.SHIELD,
      { onOpenMode(ModeTarget.STRICT) },
      tileModifier,
      locked = locked,
    )
  }
}

/** The live session: mode, countdown, end time, progress and the end button. */
@Composable
private fun LiveSession(state: HomeUiState, onEnd: () -> Unit) {
  // HomePage shows this only when a session exists; reading state.session into a local gives a
  // non-null value to work with.
  val snapshot = state.session ?: return
  val progress =
    sessionProgress(snapshot.endsAtMs, state.nowMs, state.sessionDurationMs).let {
      // A short tween smooths the step each time nowMs advances, instead of jumping.
      val spec = tween<Float>(100, easing = Motion.rise)
      animateFloatAsState(
          it,
          spec,
          label = "homeSessionProgress",
        )
        .value
    }
  // A named mode keeps its own name. Otherwise STRICT gets the strict title and any other type
  // gets the study title.
  val modeName =
    snapshot.modeName
      ?: stringResource(
        if (snapshot.type == SessionType.STRICT) {
          R.string.strict_screen_title
        } else {
          R.string.study_screen_title
        }
      )
  LiveSessionCard(
    modeName = modeName,
    countdown = KioskClocks.countdown(snapshot.endsAtMs, state.nowMs),
    endsAt =
      stringResource(R.string.session_ends_at, UiFormats.clock(snapshot.endsAtMs, state.zone)),
    progressTint = ObtalioTheme.colors.accent,
    progress = progress,
    endLabel = if (snapshot.mandatory) null else stringResource(R.string.session_end),
    onEnd = if (snapshot.mandatory) null else onEnd,
  )
}

/**
 * The first few rules as tappable rows; the full list lives behind "All
 * rules" on the section header. An empty list gets one doorway to the rules.
 */
@Composable
private fun RulesSnapshot(state: HomeUiState, onOpenRules: () -> Unit) {
  if (state.rules.isEmpty()) {
    EmptyState(
      stringResource(R.string.empty_rules),
      icon = Glyph.SHIELD,
      actionLabel = stringResource(R.string.empty_rules_action),
      onAction = onOpenRules,
    )
    return
  }
  // The shared row shell keeps this snapshot consistent with the Rules screen:
  // the app icon for app rules, the globe plate for web rules.
  val snapshot = state.rules.take(SNAPSHOT_ROWS)
  Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
    snapshot.forEachIndexed { index, rule ->
      RuleListRow(
        title = rule.shownName(stringResource(R.string.app_unknown)),
        rule = rule,
        zone = state.zone,
        nowMs = state.nowMs,
        position = groupedPosition(index, snapshot.size),
        onClick = onOpenRules,
        leading = {
          if (rule.isSite) {
            IconPlate(Glyph.GLOBE, Modifier.size(RULE_ROW_ICON))
          } else {
            AppIcon(rule.target, rule.iconPng, size = RULE_ROW_ICON)
          }
        },
      )
    }
  }
}

/** 0f at session start, 1f at the end. */
private fun sessionProgress(endsAtMs: Long, nowMs: Long, totalMs: Long): Float {
  // A zero or negative duration would divide by zero below and would give coerceIn an empty range,
  // which throws. Such a duration reads as no progress.
  if (totalMs <= 0L) return 0f
  // Clamping keeps the result in 0f..1f. A session past its end leaves 0 remaining and reads 1f. A
  // clock that sits before the start leaves more than totalMs remaining and reads 0f. For example,
  // a 3,600,000 ms session with 900,000 ms left gives 1 - 0.25 = 0.75f.
  val remaining = (endsAtMs - nowMs).coerceIn(0L, totalMs)
  // The remaining share is subtracted from 1f, so progress grows from 0f toward 1f as time runs
  // out.
  return 1f - remaining.toFloat() / totalMs
}
