/*
 * Bottom sheets for the rules tab. All of them are built on SheetFrame, which opens a modal sheet
 * at full height with a heading over scrolling content. The rule-setting sheets keep their picks
 * in remembered Compose state, and the commitment term lives in a TermDraft that TermFields edits.
 * A draft's term is null while an until-a-time term has no length, and that null is what keeps the
 * save buttons disabled. The locked and refused cases show a Note and end with UninstallOrDone.
 */
package com.obtalio.adults.ui.rules

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import com.obtalio.adults.R
import com.obtalio.adults.ui.UiFormats
import com.obtalio.adults.ui.model.AppUi
import com.obtalio.adults.ui.model.RuleUi
import com.obtalio.core.data.db.entity.FactorTermEntity
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.Spacing
import com.obtalio.core.design.components.ChoiceChips
import com.obtalio.core.design.components.FieldLabel
import com.obtalio.core.design.components.Glyph
import com.obtalio.core.design.components.GroupedList
import com.obtalio.core.design.components.GroupedRow
import com.obtalio.core.design.components.MinutesPicker
import com.obtalio.core.design.components.ObtalioSheet
import com.obtalio.core.design.components.ObtalioSwitch
import com.obtalio.core.design.components.ObtalioTextField
import com.obtalio.core.design.components.PrimaryButton
import com.obtalio.core.design.components.Tag
import com.obtalio.core.design.components.TimeOfDayPicker
import com.obtalio.core.design.components.TwoWaySegment

// The rules tab's sheets. Each one only gathers a choice and hands it to its callback; the
// RuleSheetHost wires the callbacks to the view models and closes the sheet.

/** Daily limit presets, in minutes. */
private val LIMIT_PRESETS = listOf(15, 30, 60, 120)

/** A new limit starts at this many minutes a day. */
private const val DEFAULT_LIMIT_MINUTES = 30

/** Default block hours of a new app block, when it is not all day: 22:00 to 07:00. */
private const val DEFAULT_START_MIN = 22 * 60
/**
 * This is earlier than the start, so the default window runs across midnight.
 */
private const val DEFAULT_END_MIN = 7 * 60

/**
 * Used to turn the typed days, hours and minutes into seconds. The sheets then multiply by 1,000
 * to add them to millisecond times.
 */
private const val SECONDS_PER_DAY = 86_400L
private const val SECONDS_PER_HOUR = 3_600L
private const val SECONDS_PER_MINUTE = 60L

/** What can be done with an app, or with a site carried as one: set a rule, or change its rule. */
@Composable
internal fun AppActionSheet(
    app: AppUi,
    rule: RuleUi?,
    onClose: () -> Unit,
    onLimit: () -> Unit,
    onBlock: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onUninstall: (() -> Unit)?,
) {
    // The fallback shownName uses when there is no name to show.
    val unknown = stringResource(R.string.app_unknown)
    // The title is the rule's name when a rule exists, and the app's name otherwise.
    SheetFrame(rule?.shownName(unknown) ?: app.shownName(unknown), onClose) {
        // The rows are collected as composable lambdas so that GroupedList draws them as one
        // group.
        val rows = buildList<@Composable () -> Unit> {
            // With no rule, the sheet offers a limit or a block. With a rule, it offers editing or
            // deleting it. Uninstall is appended last in both cases.
            if (rule == null) {
                add { GroupedRow(stringResource(R.string.rules_set_limit), glyph = Glyph.CLOCK, showChevron = true, onClick = onLimit) }
                add { GroupedRow(stringResource(R.string.rules_block), glyph = Glyph.LOCK, showChevron = true, onClick = onBlock) }
            } else {
                add { GroupedRow(stringResource(R.string.common_edit), glyph = Glyph.SLIDERS, showChevron = true, onClick = onEdit) }
                add { GroupedRow(stringResource(R.string.common_delete), glyph = Glyph.MINUS, onClick = onDelete) }
            }
            if (onUninstall != null) {
                add { GroupedRow(stringResource(R.string.app_uninstall), glyph = Glyph.ALERT, onClick = onUninstall) }
            }
        }
        GroupedList(rows)
    }
}

/** A rule that can't be changed now: when it frees up, and the uninstall when it is offered. */
@Composable
internal fun LockedRuleSheet(
    rule: RuleUi,
    zone: String,
    onClose: () -> Unit,
    onUninstall: (() -> Unit)?,
) {
    SheetFrame(rule.shownName(stringResource(R.string.app_unknown)), onClose) {
        // Shows locked for good when the rule is lifetime or lockDeadlineMs is null.
        LockedNote(rule.lifetime, rule.lockDeadlineMs, zone)
        UninstallOrDone(onClose, onUninstall)
    }
}

/** An app the platform would not put under a rule. */
@Composable
internal fun PlatformRefusedSheet(
    app: AppUi,
    onClose: () -> Unit,
    onUninstall: (() -> Unit)?,
) {
    SheetFrame(app.shownName(stringResource(R.string.app_unknown)), onClose) {
        // The refusal is shown in the warning colour, and the only actions are uninstall and done.
        Note(stringResource(R.string.rule_platform_refused), ObtalioTheme.colors.warning)
        UninstallOrDone(onClose, onUninstall)
    }
}

/**
 * A daily limit for [app], new or replacing [existing]. [onSave] gets the minutes a day, whether
 * the limit is mandatory, and for how many whole days it then stays locked.
 */
@Composable
internal fun LimitSheet(
    app: AppUi,
    existing: RuleUi?,
    zone: String,
    nowMs: Long,
    onClose: () -> Unit,
    onSave: (Int, Boolean, Int) -> Unit,
) {
    // The value is seeded once from the existing rule, or 30 minutes for a new one. A later change
    // of existing does not reset it.
    var minutes by remember { mutableIntStateOf(existing?.minutesPerDay ?: DEFAULT_LIMIT_MINUTES) }
    // Lifetime is passed as false because a limit can't be lifetime. A mandatory limit therefore
    // opens on UNTIL and any other opens on OPTIONAL, never on FOREVER, which this sheet does not
    // offer.
    val draft = remember { TermDraft(termChoiceOf(existing?.mandatory == true, lifetime = false)) }
    SheetFrame(stringResource(R.string.limit_title), onClose) {
        Text(app.shownName(stringResource(R.string.app_unknown)), style = ObtalioTheme.textStyles.rowTitle)
        // The presets are 15, 30, 60 and 120 minutes.
        MinutesPicker(minutes, { minutes = it }, LIMIT_PRESETS)
        Note(stringResource(R.string.limit_resets_midnight), ObtalioTheme.colors.textSoft)
        // A limit is locked for whole days and never for good.
        TermFields(
            draft,
            listOf(TermChoice.OPTIONAL, TermChoice.UNTIL),
            zone,
            nowMs + draft.lockDays * SECONDS_PER_DAY * 1_000L,
        )
        // Saving needs positive minutes and a non-null term. Mandatory is true only for UNTIL, and
        // lockDays is passed even for OPTIONAL. The shown end above uses whole lock days: with
        // lockDays 2 it is nowMs + 2 × 86,400 × 1,000 = nowMs + 172,800,000 ms.
        PrimaryButton(
            stringResource(R.string.common_save),
            onClick = { onSave(minutes, draft.choice == TermChoice.UNTIL, draft.lockDays) },
            enabled = minutes > 0 && draft.term != null,
        )
    }
}

/**
 * A block: of [app] (with optional daily hours), of the site of [rule] when it is one, or of
 * new sites when both are null. Several typed sites go to [onBlockSites] when it is given.
 */
@Composable
internal fun BlockSheet(
    app: AppUi?,
    zone: String,
    nowMs: Long,
    onClose: () -> Unit,
    normalise: (String) -> String?,
    onBlockApp: (BlockTerm, BlockHours?) -> Unit,
    onBlockSite: (String, BlockTerm) -> Unit,
    onBlockSites: ((List<String>, BlockTerm) -> Unit)? = null,
    rule: RuleUi? = null,
) {
    // Having neither an app nor a rule is what makes this the add-sites form.
    val newSites = app == null && rule == null
    // Sites take no daily hours. An edited rule counts as a site only when isSite is set.
    val site = newSites || rule?.isSite == true
    // The term chips open on the stored term, and lifetime wins over mandatory.
    val draft = remember { TermDraft(termChoiceOf(rule?.mandatory == true, rule?.lifetime == true)) }
    var typed by remember { mutableStateOf("") }
    // All day is on unless the rule being edited already has hours.
    var allDay by remember { mutableStateOf(rule?.hasHours != true) }
    // A new block starts at 22:00 (1,320 minutes) and ends at 07:00 (420 minutes).
    var startMin by remember { mutableIntStateOf(rule?.windowStartMin ?: DEFAULT_START_MIN) }
    var endMin by remember { mutableIntStateOf(rule?.windowEndMin ?: DEFAULT_END_MIN) }
    // Hours are null for sites and for all-day blocks, so only an app block with times set passes
    // a window.
    val hours = if (site || allDay) null else BlockHours(startMin, endMin)
    // One site a line; lines that are not a domain are counted, not blocked.
    val lines = linesOf(typed, normalise)
    // The fallback name for shownName when the app or rule has none.
    val unknown = stringResource(R.string.app_unknown)
    // The else branch is reached only when newSites is false and rule is null, which means app is
    // non-null there.
    val title = when {
        newSites -> stringResource(R.string.sites_add)
        rule != null -> rule.shownName(unknown)
        else -> app!!.shownName(unknown)
    }
    SheetFrame(title, onClose) {
        // Only the add-sites form has a text field. The targets come from lines, and the error
        // appears while any line is unreadable.
        if (newSites) {
            ObtalioTextField(
                value = typed,
                onValueChange = { typed = it },
                label = stringResource(R.string.sites_field_label),
                error = if (lines.unreadable > 0) stringResource(R.string.lines_unreadable) else null,
                keyboardType = KeyboardType.Uri,
                ltr = true,
                singleLine = false,
            )
        }
        // Site blocks get a note in place of the hour controls.
        if (site) Note(stringResource(R.string.sites_browsers_only), ObtalioTheme.colors.textSoft)
        if (!site) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.block_all_day), Modifier.weight(1f), style = ObtalioTheme.textStyles.rowTitle)
                ObtalioSwitch(allDay, { allDay = it })
            }
            // Outside all day, the block holds from the first time to the second, across midnight
            // when the second is earlier.
            if (!allDay) {
                // The two pickers set the start and end minute of the day, shown through
                // UiFormats.minuteOfDay.
                TimeOfDayPicker(startMin, { startMin = it }, UiFormats::minuteOfDay)
                TimeOfDayPicker(endMin, { endMin = it }, UiFormats::minuteOfDay)
            }
        }
        // The shown end comes from WindowedTerm.endsAtMs, which also takes the daily hours. The
        // binding note here is block_no_lift_early instead of TermFields' default.
        TermFields(
            draft,
            TermChoice.entries,
            zone,
            WindowedTerm.endsAtMs(nowMs, draft.seconds, hours, zone),
            R.string.block_no_lift_early,
        )
        // The button reads Save when a rule is edited and the block title otherwise.
        PrimaryButton(
            stringResource(if (rule != null) R.string.common_save else R.string.block_title),
            onClick = {
                val term = draft.term ?: return@PrimaryButton
                when {
                    // A single typed site goes to onBlockSite even when onBlockSites is given.
                    // With several sites and onBlockSites null, the tap calls nothing.
                    newSites && lines.targets.size == 1 -> onBlockSite(lines.targets.single(), term)
                    newSites -> onBlockSites?.invoke(lines.targets, term)
                    // A site rule is blocked again by its stored target, not by typed text.
                    rule != null && rule.isSite -> onBlockSite(rule.target, term)
                    else -> onBlockApp(term, hours)
                }
            },
            enabled = draft.term != null && (!newSites || lines.targets.isNotEmpty()) &&
                (hours == null || hours.valid),
        )
    }
}

/**
 * A security factor or an internet filter choice ([badge] tells which): switched on with a term,
 * or off. A locked one only tells until when.
 */
@Composable
internal fun FactorSheet(
    term: FactorTermEntity,
    title: String,
    zone: String,
    nowMs: Long,
    onClose: () -> Unit,
    onCommit: (Boolean, BlockTerm) -> Unit,
    badge: String? = null,
) {
    // The switch starts at the stored enabled value.
    var enabled by remember { mutableStateOf(term.enabled) }
    val draft = remember { TermDraft(termChoiceOf(term.mandatory, term.lifetime)) }
    SheetFrame(title, onClose) {
        // The badge tag appears only when the caller gives one.
        if (badge != null) Tag(badge, ObtalioTheme.colors.accent)
        // A locked factor only says when it frees up, and never offers uninstall.
        if (term.isLocked(nowMs)) {
            LockedNote(term.lifetime, term.lockedUntilServer, zone)
            UninstallOrDone(onClose, null)
        } else {
            // Off is the first segment and on the second.
            TwoWaySegment(
                stringResource(R.string.factor_off),
                stringResource(R.string.factor_on),
                enabled,
                { enabled = it },
                fullWidth = true,
            )
            // Only switching on takes a term; off is always optional.
            if (enabled) TermFields(draft, TermChoice.entries, zone, nowMs + draft.seconds * 1_000L)
            // Turning off always commits BlockTerm.Optional, whatever the draft holds. Turning on
            // with a null term returns without committing.
            PrimaryButton(
                stringResource(R.string.common_save),
                onClick = { onCommit(enabled, if (enabled) draft.term ?: return@PrimaryButton else BlockTerm.Optional) },
                enabled = !enabled || draft.term != null,
            )
        }
    }
}

/**
 * Apps by package name or store link, one a line. Store links are cut to their package as they
 * are pasted; [onApps] gets the readable names, never [selfPackage].
 */
@Composable
internal fun PackageEntrySheet(
    selfPackage: String,
    onClose: () -> Unit,
    onApps: (List<String>) -> Unit,
) {
    var typed by remember { mutableStateOf("") }
    // The whole text is parsed again on every recomposition. The self package is never among the
    // targets.
    val lines = PackageInput.parseLines(typed, selfPackage)
    SheetFrame(stringResource(R.string.rules_block_not_installed), onClose) {
        // Pasted store links are cut down before they are stored, so the field itself shows the
        // package.
        ObtalioTextField(
            value = typed,
            onValueChange = { typed = PackageInput.compactLinks(it) },
            label = stringResource(R.string.package_field_label),
            error = if (lines.unreadable > 0) stringResource(R.string.lines_unreadable) else null,
            keyboardType = KeyboardType.Uri,
            ltr = true,
            singleLine = false,
        )
        // Continue is enabled only while at least one line reads as a package.
        PrimaryButton(
            stringResource(R.string.common_continue),
            onClick = { onApps(lines.targets) },
            enabled = lines.targets.isNotEmpty(),
        )
    }
}

/** The term a sheet is editing: the [TermChoice] and, for a term until a time, its typed length. */
private class TermDraft(initial: TermChoice) {
    /**
     * State-backed fields, so edits recompose the readers of choice, seconds and term.
     */
    var choice by mutableStateOf(initial)
    /**
     * The length fields are kept as text, because LengthField edits strings, and a blank field
     * counts as 0.
     */
    var days by mutableStateOf("")
    var hours by mutableStateOf("")
    var minutes by mutableStateOf("")

    /** The typed length; blank or unreadable fields count as 0. */
    val seconds: Long
        get() = days.number() * SECONDS_PER_DAY + hours.number() * SECONDS_PER_HOUR + minutes.number() * SECONDS_PER_MINUTE

    /** The length in whole days, at least one: what a limit is locked for. */
    val lockDays: Int get() = WindowedTerm.wholeDays(days.number(), hours.number(), minutes.number())

    /** The chosen term; null while a term until a time has no length. */
    val term: BlockTerm?
        get() = when (choice) {
            TermChoice.OPTIONAL -> BlockTerm.Optional
            TermChoice.FOREVER -> BlockTerm.Lifetime
            // An UNTIL term with all fields blank gives null. 1 day, 2 hours and 30 minutes gives
            // Until(86,400 + 7,200 + 1,800 = 95,400).
            TermChoice.UNTIL -> seconds.takeIf { it > 0 }?.let { BlockTerm.Until(it) }
        }

    /**
     * A digit string too long for an Int makes toIntOrNull return null, so it counts as 0.
     * Anything negative is clamped to 0.
     */
    private fun String.number(): Int = trim().toIntOrNull()?.coerceAtLeast(0) ?: 0
}

/** The choice a stored term reads as. */
private fun termChoiceOf(mandatory: Boolean, lifetime: Boolean): TermChoice = when {
    // Lifetime is checked first, so a lifetime and mandatory term reads as FOREVER.
    lifetime -> TermChoice.FOREVER
    mandatory -> TermChoice.UNTIL
    else -> TermChoice.OPTIONAL
}

/**
 * The term chips among [choices], the length fields of a term until a time with the end it gives
 * ([endsAtMs]), and what a binding term means ([binding]).
 */
@Composable
private fun TermFields(
    draft: TermDraft,
    choices: List<TermChoice>,
    zone: String,
    endsAtMs: Long,
    @StringRes binding: Int = R.string.commit_no_end_early,
) {
    FieldLabel(stringResource(R.string.commit_title))
    // The selected chip is the draft's choice found within choices, and picking a chip stores that
    // entry back.
    ChoiceChips(
        choices.map {
            stringResource(
                when (it) {
                    TermChoice.OPTIONAL -> R.string.commit_optional
                    TermChoice.UNTIL -> R.string.commit_until
                    TermChoice.FOREVER -> R.string.commit_forever
                },
            )
        },
        choices.indexOf(draft.choice),
        { draft.choice = choices[it] },
    )
    // The length fields and the computed end appear only for a term until a time.
    if (draft.choice == TermChoice.UNTIL) {
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.xs)) {
            LengthField(stringResource(R.string.block_days), draft.days, { draft.days = it }, Modifier.weight(1f))
            LengthField(stringResource(R.string.block_hours), draft.hours, { draft.hours = it }, Modifier.weight(1f))
            LengthField(stringResource(R.string.block_minutes), draft.minutes, { draft.minutes = it }, Modifier.weight(1f))
        }
        // The lock end is shown only once some length has been typed.
        if (draft.seconds > 0) {
            Note(stringResource(R.string.commit_locked_until, UiFormats.dateTime(endsAtMs, zone)), ObtalioTheme.colors.commit)
        }
    }
    // UNTIL and FOREVER both bind, so both get the binding note, and FOREVER also gets the
    // stronger warning below.
    if (draft.choice != TermChoice.OPTIONAL) Note(stringResource(binding), ObtalioTheme.colors.warning)
    if (draft.choice == TermChoice.FOREVER) Note(stringResource(R.string.commit_warning_forever), ObtalioTheme.colors.danger)
}

/**
 * Non-digits are dropped as they are typed, so pasting "1h" stores "1".
 */
@Composable
private fun LengthField(label: String, value: String, onValue: (String) -> Unit, modifier: Modifier) {
    ObtalioTextField(
        value = value,
        onValueChange = { typed -> onValue(typed.filter(Char::isDigit)) },
        modifier = modifier,
        label = label,
        keyboardType = KeyboardType.Number,
        ltr = true,
    )
}

/** The uninstall row when it is offered, then the button that closes the sheet. */
@Composable
private fun UninstallOrDone(onClose: () -> Unit, onUninstall: (() -> Unit)?) {
    // The uninstall row is a one-row group shown above Done.
    if (onUninstall != null) {
        GroupedList(listOf<@Composable () -> Unit>({ GroupedRow(stringResource(R.string.app_uninstall), glyph = Glyph.ALERT, onClick = onUninstall) }))
    }
    PrimaryButton(stringResource(R.string.common_done), onClose)
}

/** When a locked rule or factor frees up: a lifetime one, or one without an end, never. */
@Composable
private fun LockedNote(lifetime: Boolean, deadline: Long?, zone: String) {
    // A lifetime lock, or a null deadline, reads as locked for good. Otherwise the deadline is
    // formatted in zone.
    Note(
        if (lifetime || deadline == null) stringResource(R.string.commit_locked_forever)
        else stringResource(R.string.commit_locked_until, UiFormats.dateTime(deadline, zone)),
        ObtalioTheme.colors.commit,
    )
}

@Composable
private fun Note(text: String, color: Color) {
    Text(text, style = MaterialTheme.typography.bodyMedium, color = color)
}

/** A sheet opened fully, with its [title] heading the scrolling [content]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SheetFrame(title: String, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // skipPartiallyExpanded opens the sheet at full height, and dismissing it calls onClose.
    ObtalioSheet(onDismiss = onClose, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        // The column scrolls so long forms fit, and the navigation-bar padding keeps the last
        // button clear of the system bar.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Spacing.gutter)
                .navigationBarsPadding()
                .padding(bottom = Spacing.xl),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            Text(
                title,
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.semantics { heading() },
            )
            content()
        }
    }
}
