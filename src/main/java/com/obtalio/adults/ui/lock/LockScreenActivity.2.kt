package com.obtalio.adults.ui.lock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

import com.obtalio.adults.R
import com.obtalio.adults.sync.AdultsModes
import com.obtalio.adults.sync.RunNarrowing
import com.obtalio.core.design.ModePalettes
import com.obtalio.core.design.Spacing
import com.obtalio.core.design.components.LockScreenScaffold
import com.obtalio.core.engine.mode.Kiosk
import com.obtalio.core.engine.mode.Resolved
import com.obtalio.core.engine.model.EnforcementSnapshot
import com.obtalio.core.engine.spi.EngineHooks

import kotlinx.coroutines.delay

private const val MINUTE_MS = 60_000L
private const val TICK_MS = 1_000L

// The current time, refreshed once a second for as long as the caller stays composed.
@Composable
internal fun rememberSecondTicker(): Long {
    // Seeded with the real time so the first frame never shows a zero clock.
    var now by remember { mutableLongStateOf(EngineHooks.nowMs()) }
    // Started once per composition and cancelled when the caller leaves it, which ends the loop.
    LaunchedEffect(Unit) {
        while (true) {
            now = EngineHooks.nowMs()
            delay(TICK_MS)
        }
    }
    return now
}

@Composable
internal fun LockScreenFace(
    desired: Resolved,
    snapshot: EnforcementSnapshot,
    nowMs: Long,
    sessionDurationMs: Long,
    onLaunch: (AppTile) -> Unit,
    onEndSession: () -> Unit,
) {
    // Any kiosk other than sleep or strict uses the study palette.
    val palette = when (desired.kiosk) {
        Kiosk.SLEEP -> ModePalettes.sleep
        Kiosk.STRICT -> ModePalettes.strict
        else -> ModePalettes.study
    }
    val zone = snapshot.modeSettings.timeZoneId
    // May be null; then the end line, countdown fraction and sleep fraction are all absent too.
    val endsAt = AdultsModes.endsAtMs(snapshot, nowMs)
    val endsLine = endsAt?.let { stringResource(R.string.lock_ends_at, KioskClocks.clock(it, zone)) }
    val brand = stringResource(R.string.brand_word)
    // A study lock is titled after the open session, then after the resolved label; everything else
    // falls back to the kiosk's own title.
    val title = snapshot.session
        ?.takeIf { desired.kiosk == Kiosk.STUDY && it.isOpen(nowMs) }
        ?.modeName
        ?: desired.label?.takeIf { desired.kiosk == Kiosk.STUDY }
        ?: stringResource(titleFor(desired.kiosk))

    LockScreenScaffold(
        brand,
        title,
        palette = palette,
        top = {},
        hero = {
            when (desired.kiosk) {
                Kiosk.SLEEP -> SleepClockCard(
                    KioskClocks.clock(nowMs, zone),
                    endsLine,
                    palette,
                    sleepFraction(snapshot, endsAt, nowMs),
                )
                Kiosk.STRICT, Kiosk.STUDY -> CountdownCard(
                    stringResource(R.string.lock_remaining),
                    KioskClocks.countdown(endsAt, nowMs),
                    endsLine,
                    palette,
                    servedFraction(endsAt, nowMs, sessionDurationMs),
                )
                else -> {}
            }
        },
        content = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(Spacing.md),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                when (desired.kiosk) {
                    Kiosk.SLEEP -> {
                        AllowedAppsGrid(
                            stringResource(R.string.sleep_allowed_during_sleep),
                            rememberAppTiles(desired.allowed ?: emptySet()),
                            palette,
                            onLaunch,
                            onRemove = removeFromRun(snapshot, nowMs),
                        )
                    }
                    Kiosk.STRICT -> {
                        StatusRow(stringResource(R.string.strict_calls_rejected), palette)
                        StatusRow(stringResource(R.string.strict_total_silence), palette)
                    }
                    Kiosk.STUDY -> {
                        AllowedAppsGrid(
                            stringResource(R.string.study_allowed_apps),
                            rememberAppTiles(desired.allowed ?: emptySet()),
                            palette,
                            onLaunch,
                            onRemove = removeFromRun(snapshot, nowMs),
                        )
                        // Only a voluntary session that is still open can be ended from here.
                        val session = snapshot.session?.takeIf { it.isOpen(nowMs) }
                        // Mandatory sessions get no end button.
                        if (session != null && !session.mandatory) {
                            EndSessionButton(stringResource(R.string.session_end), palette, onEndSession)
                        }
                    }
                    else -> {}
                }
                // The clock and day are shown under every kiosk, including ones without a hero
                // card.
                KioskClock(KioskClocks.clock(nowMs, zone), KioskClocks.day(nowMs, zone), palette)
            }
        },
    )
}

private fun titleFor(kiosk: Kiosk): Int = when (kiosk) {
    Kiosk.SLEEP -> R.string.mode_sleep_title
    Kiosk.STRICT -> R.string.strict_screen_title
    else -> R.string.mode_study_title
}

private fun servedFraction(endsAtMs: Long?, nowMs: Long, totalMs: Long): Float? {
    // A missing end time or a non-positive total yields no progress at all, which also keeps the
    // division below from using zero.
    if (endsAtMs == null || totalMs <= 0L) return null
    // Remaining time is clamped to [0, totalMs], so the result stays within 0..1 even past the end
    // or before the start. For example, a 30-minute session with 10 minutes left gives 1 - 10/30 ≈
    // 0.67.
    return 1f - (endsAtMs - nowMs).coerceIn(0L, totalMs).toFloat() / totalMs
}

private fun sleepFraction(snapshot: EnforcementSnapshot, endsAtMs: Long?, nowMs: Long): Float? {
    if (endsAtMs == null) return null
    val settings = snapshot.modeSettings
    // Length of the sleep window in minutes, wrapping past midnight (1440 minutes per day).
    val windowMin = Math.floorMod(settings.sleepEndMin - settings.sleepStartMin, 1440)
    // Equal start and end minutes wrap to 0, so no fraction is shown instead of dividing by zero.
    if (windowMin <= 0) return null
    val windowMs = windowMin * MINUTE_MS
    // For example, a 22:00 to 07:00 window is floorMod(420 - 1320, 1440) = 540 minutes; with 3
    // hours left this gives 1 - 180/540 ≈ 0.67.
    return 1f - (endsAtMs - nowMs).coerceIn(0L, windowMs).toFloat() / windowMs
}

// Removes a tile's app from the current run, never this app itself; null when no run is active.
@Composable
private fun removeFromRun(snapshot: EnforcementSnapshot, nowMs: Long): ((AppTile) -> Unit)? {
    val ownPackage = LocalContext.current.packageName
    val runKey = AdultsModes.runKey(snapshot, nowMs) ?: return null
    // Keyed on package and run key, so the same callback is reused until the run changes, and
    // removals always target the run captured here.
    return remember(ownPackage, runKey) {
        { tile: AppTile ->
            if (tile.packageName != ownPackage) {
                RunNarrowing.remove(runKey, tile.packageName)
            }
        }
    }
}
