package com.obtalio.adults.ui.modes

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Nightlight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.obtalio.adults.R
import com.obtalio.adults.ui.UiFormats
import com.obtalio.adults.ui.lock.KioskClocks
import com.obtalio.core.design.Motion
import com.obtalio.core.design.Radii
import com.obtalio.core.design.Spacing
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.components.LiveSessionCard
import com.obtalio.core.design.components.ScreenTitle
import com.obtalio.core.design.components.ObtalioCard
import com.obtalio.core.design.components.ObtalioToastHost
import com.obtalio.core.design.components.navBarClearance
import com.obtalio.core.engine.model.SessionType

/**
 * The defaults are no-op lambdas, so callers can pass only the handlers they use. Lambdas compare
 * by reference, so building this with fresh lambdas on every recomposition makes instances
 * unequal.
 */
@Immutable
data class ModesActions(
    val onStartStudy: () -> Unit = {},
    val onOpenStrict: () -> Unit = {},
    val onStartCustom: (CustomModeUi) -> Unit = {},
    val onNewCustom: () -> Unit = {},
    val onEditCustom: (clientId: String) -> Unit = {},
    val onOpenSleep: () -> Unit = {},
    val onEndSession: () -> Unit = {},
    val onDismissToast: () -> Unit = {},
)

/**
 * The modes screen body: sleep card, the live session or the study entry card, strict,
 * custom modes and the add card, with a toast host over the scrolling column.
 */
@Composable
fun ModesContent(
    state: ModesUiState,
    toast: String?,
    actions: ModesActions,
    modifier: Modifier = Modifier,
    /** Show the end-tone card below the custom modes. */
    showEndTone: Boolean = true,
) {
    // The toast host is drawn after the column inside this Box, so it overlays the content and
    // does not scroll with it.
    Box(modifier = modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Spacing.gutter),
            verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
        ) {
            ScreenTitle(
                title = stringResource(R.string.modes_title),
                modifier = Modifier.padding(vertical = Spacing.md),
            )

            // The sleep card always comes first, whether or not a session is running.
            SleepCard(state = state, onEdit = actions.onOpenSleep)

            // Live session OR the STUDY entry card.
            state.session?.let { session ->
                val progress by animateFloatAsState(
                    targetValue = progressOf(session.endsAtMs, state.nowMs, state.sessionDurationMs),
                    animationSpec = tween(durationMillis = 100, easing = Motion.rise),
                    label = "modesSessionProgress",
                )
                // A session's own modeName wins. Without one, STRICT sessions use the strict title
                // and every other type falls back to the study title.
                val modeName = session.modeName
                    ?: stringResource(
                        if (session.type == SessionType.STRICT) R.string.strict_screen_title
                        else R.string.study_screen_title,
                    )
                // The let block returns Unit, never null, so the StudyCard after the elvis shows
                // only when state.session is null. The progress it receives comes from progressOf,
                // eased over 100 ms so each tick does not jump. For example, 30 min left of a 60
                // min session gives 0.5. Past the end it is clamped to 0, and a non-positive
                // duration also gives 0.
                LiveSessionCard(
                    modeName = modeName,
                    countdown = KioskClocks.countdown(session.endsAtMs, state.nowMs),
                    endsAt = stringResource(
                        R.string.session_ends_at,
                        UiFormats.clock(session.endsAtMs, state.zone),
                    ),
                    progressTint = ObtalioTheme.colors.accent,
                    progress = progress,
                    // Mandatory sessions cannot be ended from here.
                    endLabel = if (session.mandatory) null
                    else stringResource(R.string.session_end),
                    onEnd = if (session.mandatory) null else actions.onEndSession,
                )
            } ?: StudyCard(state = state, onStart = actions.onStartStudy)

            // The strict entry stays visible even while a session is live.
            StrictCard(onClick = actions.onOpenStrict)

            // Custom modes, then the card for adding a new one.
            state.customModes.forEach { mode ->
                CustomModeCard(
                    ui = mode,
                    zone = state.zone,
                    onStart = { actions.onStartCustom(mode) },
                    onEdit = { actions.onEditCustom(mode.clientId) },
                )
            }
            AddModeCard(onClick = actions.onNewCustom)

            if (showEndTone) {
                // Entries follow state.customModes in order, so the list is empty when there are
                // no custom modes.
                EndToneCard(tones = state.customModes.map { it.name })
            }

            // This trailing space lets the last card scroll clear of the nav bar. The toast host
            // uses the same clearance so the two stay aligned.
            Spacer(Modifier.height(navBarClearance()))
        }

        // Toasts sit above the nav bar.
        ObtalioToastHost(
            message = toast,
            onDismiss = actions.onDismissToast,
            bottomInset = navBarClearance(),
        )
    }
}

@Composable
private fun SleepCard(
    state: ModesUiState,
    onEdit: () -> Unit,
) {
    ObtalioCard {
        // Row: icon · name + status dot · ON/OFF badge · Edit chip.
        RowHeight(minHeight = KioskSizes.rowMinH) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Outlined.Nightlight,
                    contentDescription = null,
                    tint = ObtalioTheme.colors.manageBlue,
                    modifier = Modifier.size(24.dp),
                )
                Spacer(Modifier.width(Spacing.md))
                // The weighted row takes all width between the icon and the Edit chip, keeping the
                // chip at the right edge. The inner weighted column pushes the badge to the end of
                // this row.
                Row(modifier = Modifier.weight(1f)) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = stringResource(R.string.modes_sleep_name),
                            style = ObtalioTheme.type.bodyStrong,
                        )
                        // The sleep window when it is set; else "not configured".
                        val sub = if (state.windowSet) {
                            // The arrow string takes stopAtMs first and startAtMs second, both
                            // formatted in state.zone.
                            stringResource(
                                R.string.modes_sleep_window_arrow,
                                UiFormats.clock(state.stopAtMs, state.zone),
                                UiFormats.clock(state.startAtMs, state.zone),
                            )
                        } else {
                            stringResource(R.string.modes_agenda_not_configured)
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Pulsing blue dot while in the window, dim grey dot otherwise.
                            if (state.onWindow) {
                                PulseDot(color = ObtalioTheme.colors.manageBlue)
                            } else {
                                // This static 6 dp dot stands in for the pulse outside the window,
                                // keeping the text aligned in both states.
                                Box(
                                    modifier = Modifier
                                        .size(6.dp)
                                        .clip(CircleShape)
                                        .background(ObtalioTheme.colors.ink3),
                                )
                            }
                            Spacer(Modifier.width(6.dp))
                            Text(text = sub, style = ObtalioTheme.type.meta)
                        }
                    }
                    // ON/OFF badge.
                    val badgeColor = if (state.onWindow) KioskMotion.SleepOn
                    else KioskMotion.SleepOff
                    Box(
                        contentAlignment = Alignment.Center,
                        modifier = Modifier
                            .clip(RoundedCornerShape(Radii.xs))
                            .background(badgeColor)
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                    ) {
                        // The label uses the surface colour so it reads against either badge
                        // background.
                        Text(
                            text = stringResource(
                                if (state.onWindow) R.string.modes_sleep_on_badge
                                else R.string.modes_sleep_off_badge,
                            ),
                            style = ObtalioTheme.type.caption.copy(
                                color = ObtalioTheme.colors.surface,
                            ),
                        )
                    }
                }
                Spacer(Modifier.width(Spacing.md))
                // The minimum height keeps the chip a full touch target even when the card row is
                // shorter.
                ChipButton(
                    label = stringResource(R.string.modes_hist_edit),
                    onClick = onEdit,
                    modifier = Modifier.heightIn(min = KioskSizes.touchMin),
                )
            }
        }
    }
}

/** Drives the determinate session fill: 1.0 at start → 0.0 when the end lands. */
fun progressOf(endsAtMs: Long, nowMs: Long, totalMs: Long): Float =
    if (totalMs <= 0L) 0f else ((endsAtMs - nowMs).toFloat() / totalMs).coerceIn(0f, 1f)
