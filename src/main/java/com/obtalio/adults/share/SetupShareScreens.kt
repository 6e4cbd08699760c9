/*
 * Two Compose screens share one view model to move a setup between devices as a JSON file. The
 * export screen loads the part counts once, lets each non-empty part be toggled, and then either
 * starts the share intent that the model publishes in pendingShare or saves through a
 * create-document picker. The import screen opens any document, has the model read it, and shows
 * the resulting offer and plan. The user picks an optional or day-locked term, and a confirmation
 * dialog comes before runImport when days or a sleep window are involved. Both screens render
 * inside ShareScaffold and build their rows with PartRow and Note.
 */
package com.obtalio.adults.share

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obtalio.adults.R
import com.obtalio.adults.ui.UiFormats
import com.obtalio.adults.ui.components.CommitDialog
import com.obtalio.adults.ui.components.CommitRequest
import com.obtalio.core.design.Spacing
import com.obtalio.core.design.components.GhostButton
import com.obtalio.core.design.components.GroupedList
import com.obtalio.core.design.components.GroupedRow
import com.obtalio.core.design.components.DaysPicker
import com.obtalio.core.design.components.FieldLabel
import com.obtalio.core.design.components.Glyph
import com.obtalio.core.design.components.PrimaryButton
import com.obtalio.core.design.components.ObtalioSwitch
import com.obtalio.core.design.components.ObtalioToastHost
import com.obtalio.core.design.components.ObtalioTopBar
import com.obtalio.core.design.components.TwoWaySegment
import com.obtalio.core.engine.spi.EngineHooks

@Composable
fun SetupExportScreen(onBack: () -> Unit, model: SetupShareViewModel = hiltViewModel()) {
  val ui by model.exportUi.collectAsStateWithLifecycle()
  val toast by model.toastMessage.collectAsStateWithLifecycle()
  val pending by model.pendingShare.collectAsStateWithLifecycle()
  val context = LocalContext.current

  // A cancelled picker returns a null uri, so nothing is saved in that case.
  val saveLauncher =
    rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
      if (uri != null) model.saveTo(uri)
    }

  // Keyed on Unit, so loadExport runs once each time the screen enters composition, not on every
  // recomposition.
  LaunchedEffect(Unit) { model.loadExport() }
  // The effect restarts only when pending changes, so each distinct intent is started once and
  // then reported through shareOpened. A null value does nothing.
  LaunchedEffect(pending) {
    pending?.let {
      context.startActivity(it)
      model.shareOpened()
    }
  }

  ShareScaffold(
    title = stringResource(R.string.setup_export_title),
    onBack = onBack,
    toast = toast,
    onDismiss = model::dismissToast,
  ) {
    Note(stringResource(R.string.setup_export_note))

    GroupedList(
      SetupPart.entries.map { part ->
        {
          // A part whose count is zero is drawn switched off and disabled, even if it is still in
          // ui.chosen.
          val n = ui.count(part)
          PartRow(
            part = part,
            count = n,
            checked = part in ui.chosen && n > 0,
            enabled = n > 0,
            onToggle = { model.toggleExport(part) },
          )
        }
      }
    )

    PrimaryButton(
      label = stringResource(R.string.setup_export_share),
      onClick = model::shareFile,
      modifier = Modifier.fillMaxWidth(),
      loading = ui.loading,
      enabled = ui.ready,
    )
    GhostButton(
      text = stringResource(R.string.setup_export_save),
      onClick = { saveLauncher.launch(model.fileName()) },
      modifier = Modifier.fillMaxWidth(),
      enabled = ui.ready,
    )
  }
}

@Composable
fun SetupImportScreen(onBack: () -> Unit, model: SetupShareViewModel = hiltViewModel()) {
  val ui by model.importUi.collectAsStateWithLifecycle()
  val toast by model.toastMessage.collectAsStateWithLifecycle()

  val pick =
    rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
      if (uri != null) model.read(uri)
    }

  // These values live in remember, not rememberSaveable, so they reset to optional and the default
  // days when the activity is recreated.
  var useDays by remember { mutableStateOf(false) }
  var days by remember { mutableIntStateOf(DEFAULT_IMPORT_DAYS) }
  var askCommit by remember { mutableStateOf(false) }

  // The term is rebuilt on every recomposition, so runImport always receives the current switch
  // and day count.
  val term =
    if (useDays) ImportTerm.Days(days) else ImportTerm.Optional

  val preview = ui.plan
  val offer = ui.offer
  // Recomputed on each recomposition from the current clock. For example, with 7 days it adds 7 ×
  // 86,400,000 = 604,800,000 ms before formatting in ui.zone. Int times Long is computed as a
  // Long, so large day counts do not wrap.
  val lockedTo = UiFormats.dateTime(EngineHooks.nowMs() + days * MILLIS_PER_DAY, ui.zone)

  ShareScaffold(
    title = stringResource(R.string.setup_import_title),
    onBack = onBack,
    toast = toast,
    onDismiss = model::dismissToast,
  ) {
    Note(stringResource(R.string.setup_import_note))

    // The error enum is mapped to a string resource through text() below.
    ui.error?.let { Note(stringResource(it.text()), error = true) }

    // Until both an offer and a plan exist, only the pick button is shown. The return exits the
    // body lambda, not the screen, so the dialog check below still runs.
    if (offer == null || preview == null) {
      PrimaryButton(
        label = stringResource(R.string.setup_import_pick),
        onClick = { pick.launch(arrayOf("*/*")) },
        modifier = Modifier.fillMaxWidth(),
      )
      return@ShareScaffold
    }

    GroupedList(
      SetupPart.entries.map { part ->
        {
          val n = offer.count(part)
          // A part with no entry in alreadyHad counts as 0, which leaves out the "had" phrase.
          val had = offer.alreadyHad[part] ?: 0
          PartRow(
            part = part,
            count = n,
            checked = part in ui.chosen && n > 0,
            enabled = n > 0,
            onToggle = { model.toggleImport(part) },
              below =
              listOfNotNull(
                  stringResource(R.string.setup_import_new, n.toString()),
                  if (had > 0) stringResource(R.string.setup_import_had, had.toString()) else null,
              ).joinToString("  ·  "),
          )
        }
      }
    )

    // The dropped count appears only when it is positive.
    if (ui.dropped > 0) {
      Note(stringResource(R.string.setup_import_dropped, ui.dropped.toString()))
    }
   preview.sleep?.let { sleep ->
      Note(
        stringResource(
          R.string.setup_import_sleep,
          UiFormats.minuteOfDay(sleep.startMin),
          UiFormats.minuteOfDay(sleep.endMin),
        )
      )
    }

    FieldLabel(stringResource(R.string.commit_title))
    TwoWaySegment(
      startLabel = stringResource(R.string.commit_optional),
      endLabel = stringResource(R.string.commit_mandatory),
      endSelected = useDays,
      onSelect = { useDays = it },
    )

    // The day picker, the lock time and the custom-modes note appear only for the mandatory term.
    if (useDays) {
      DaysPicker(
        value = days,
        onValueChange = { days = it },
      )
      Note(stringResource(R.string.setup_import_commit_line, lockedTo))
      if (preview.customModes.isNotEmpty()) {
        Note(stringResource(R.string.setup_import_modes_term))
      }
    }

    PrimaryButton(
      label =
        stringResource(
          if (useDays) com.obtalio.core.design.R.string.commit_commit else R.string.setup_import_button
        ),
      // התחייבות לימים או הגדרת שינה דורשות אישור בדיאלוג לפני הייבוא
      onClick = {
        if (useDays || preview.sleep != null) askCommit = true else model.runImport(term)
      },
      modifier = Modifier.fillMaxWidth(),
      enabled = !preview.isEmpty(),
      loading = ui.busy,
      icon = if (useDays) Glyph.LOCK else null,
    )
    GhostButton(
      text = stringResource(R.string.setup_import_pick_other),
      onClick = { pick.launch(arrayOf("*/*")) },
      modifier = Modifier.fillMaxWidth(),
    )
  }

  // The dialog is drawn outside the scaffold and requires a plan, so a stale askCommit without a
  // preview shows nothing. In the sleep-only case, timeLine is null and the sleep-specific lock
  // and warning strings are used.
  if (askCommit && preview != null) {
    val sleepLine =
      preview.sleep?.let {
        stringResource(
          R.string.sleep_commit_line,
          UiFormats.minuteOfDay(it.startMin),
          UiFormats.minuteOfDay(it.endMin),
        )
      }
    val timeLine = if (useDays) stringResource(R.string.setup_import_commit_line, lockedTo) else null
    // askCommit is cleared before runImport, so the dialog closes no matter what the import does
    // next.
    CommitDialog(
      request =
        CommitRequest(
          target = null,
          consequence = listOfNotNull(timeLine, sleepLine).joinToString("\n"),
            dateTimeLock = if (useDays) stringResource(R.string.commit_date_time_locked, lockedTo) else stringResource(R.string.commit_date_time_locked_sleep),
          warning = if (useDays) stringResource(R.string.commit_warning) else stringResource(R.string.sleep_no_stop_inside),
        ),
      onCommit = {
        askCommit = false
        model.runImport(term)
      },
      onDismiss = { askCommit = false },
    )
  }
}

/**
 * NOT_JSON and NOT_A_SETUP share one message. Because the when is exhaustive, adding an enum value
 * without a branch fails to compile.
 */
private fun SetupFileError.text(): Int =
  when (this) {
    SetupFileError.NOT_JSON,
    SetupFileError.NOT_A_SETUP -> R.string.setup_error_not_setup
    SetupFileError.NEWER_VERSION -> R.string.setup_error_newer
    SetupFileError.EMPTY -> R.string.setup_error_empty
  }

// region shared pieces

@Composable
private fun ShareScaffold(
  title: String,
  onBack: () -> Unit,
  toast: String?,
  onDismiss: () -> Unit,
  body: @Composable () -> Unit,
) {
  // The toast host is placed after the column inside the Box, so it draws on top of the screen
  // content.
  Box(Modifier.fillMaxSize()) {
    Column(Modifier.fillMaxSize()) {
      ObtalioTopBar(title = title, onBack = onBack)
      // Only the inner column scrolls, so the top bar stays fixed above the content.
      Column(
        Modifier.fillMaxWidth()
          .verticalScroll(rememberScrollState())
          .padding(horizontal = Spacing.gutter)
          .padding(top = Spacing.md, bottom = Spacing.xl),
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
      ) {
        body()
      }
    }
    ObtalioToastHost(message = toast, onDismiss = onDismiss)
  }
}

/**
 * Pairs a string resource id for a part's title with its icon.
 */
private data class PartLook(val title: Int, val glyph: Glyph)

/**
 * Every SetupPart rendered by PartRow needs an entry here, because getValue throws
 * NoSuchElementException for a missing key.
 */
private val LOOKS =
  mapOf(
    SetupPart.APPS to PartLook(R.string.setup_part_apps, Glyph.APP),
    SetupPart.SITES to PartLook(R.string.setup_part_sites, Glyph.GLOBE),
    SetupPart.MODES to PartLook(R.string.setup_part_modes, Glyph.BOOK),
    SetupPart.FACTORS to PartLook(R.string.setup_part_factors, Glyph.SHIELD),
  )

/**
 * שורה עם מתג. [below] מוצג בטקסט קטן מתחת לכותרת.
 */
@Composable
private fun PartRow(
  part: SetupPart,
  count: Int,
  checked: Boolean,
  enabled: Boolean,
  onToggle: () -> Unit,
  below: String? = null,
) {
  /**
   * The label is the part's title followed by the count in parentheses, e.g. "(3)".
   */
  val look = LOOKS.getValue(part)
  GroupedRow(
    label = "${stringResource(look.title)} ($count)",
    glyph = look.glyph,
    content =
      below?.let {
        {
          // This content slot exists only when below is non-null. Otherwise content is null and
          // the row shows just its label.
          Text(
            it,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
          )
        }
      },
    trailing = { ObtalioSwitch(checked = checked, onCheckedChange = { onToggle() }, enabled = enabled) },
  )
}

@Composable
private fun Note(text: String, error: Boolean = false) {
  // Error notes use the theme's error color, and all other notes use onSurfaceVariant.
  Text(
    text,
    style = MaterialTheme.typography.bodyMedium,
    color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
  )
}

// endregion

private const val MILLIS_PER_DAY = 86_400_000L

/**
 * The day count that the picker starts from and that lockedTo uses before the user changes it.
 */
private const val DEFAULT_IMPORT_DAYS = 7
