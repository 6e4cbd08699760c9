package com.obtalio.adults.share

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obtalio.adults.R
import com.obtalio.core.data.locale.AppLocales
import com.obtalio.core.engine.spi.EngineHooks
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Drives everything the setup file does: building the file to send and
 * reading one back. Reading a file off the disk and decoding it both happen
 * off the main thread.
 *
 * Import is two steps with the screen itself between them: [read] decodes
 * the file, the screen asks which pieces to bring ([toggleImport]) and on
 * what term, and only then does [runImport] write anything.
 */
class SetupShareViewModel @Inject constructor(
    private val share: SetupShare,
    @ApplicationContext private val context: Context,
) : ViewModel() {

    private val _exportUi = MutableStateFlow(ExportUiState())
    val exportUi: StateFlow<ExportUiState> = _exportUi.asStateFlow()

    private val _importUi = MutableStateFlow(ImportUiState())
    val importUi: StateFlow<ImportUiState> = _importUi.asStateFlow()

    private val _toast = MutableStateFlow<String?>(null)
    val toastMessage: StateFlow<String?> = _toast.asStateFlow()

    /** A share sheet asking to be shown, once. The screen launches it when
     *  this goes up, then calls [shareOpened] so it does not fire again. */
    private val _pendingShare = MutableStateFlow<Intent?>(null)
    val pendingShare: StateFlow<Intent?> = _pendingShare.asStateFlow()

    // --- Sending -------------------------------------------------------------

    fun loadExport() {
        viewModelScope.launch {
            val file = try {
                share.export()
            } catch (e: Exception) {
                Log.e(TAG, "Could not read the setup", e)
                null
            }
            // Loading is cleared whether or not the export loaded; with no file, sharing and saving
            // do nothing.
            _exportUi.update { it.copy(loading = false, file = file) }
        }
    }

    fun toggleExport(part: SetupPart) {
        _exportUi.update { it.copy(chosen = it.chosen.toggled(part)) }
    }

    /** What would be sent right now, given the cards ticked on screen. */
    private fun exportText(): String? {
        val ui = _exportUi.value
        val file = ui.file ?: return null
        return SetupFiles.encode(file.only(ui.chosen))
    }

    /** A name that says what it holds and when it was made. */
    fun fileName(): String {
        // The date is taken in the phone's own time zone, written year-month-day.
        val day =
            DateTimeFormatter.ISO_LOCAL_DATE.format(Instant.ofEpochMilli(EngineHooks.nowMs()).atZone(ZoneId.systemDefault()))
        return "obtalio-setup-$day.json"
    }

    fun shareFile() {
        // Returns silently when the export has not loaded.
        val text = exportText() ?: return
        viewModelScope.launch {
            try {
                val uri = writeForSharing(text)
                _pendingShare.value = Intent.createChooser(
                    Intent(Intent.ACTION_SEND)
                        .setType(MIME_JSON)
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    null,
                )
            } catch (e: Exception) {
                Log.e(TAG, "Could not share the setup", e)
                say(R.string.setup_export_failed)
            }
        }
    }

    fun shareOpened() {
        _pendingShare.value = null
    }

    fun saveTo(uri: Uri) {
        val text = exportText() ?: return
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // "wt" truncates, so saving over a longer file leaves none of the old bytes; a
                    // null stream throws and shows the failure message.
                    context.contentResolver.openOutputStream(uri, "wt")?.use { it.write(text.toByteArray()) }
                        ?: error("no stream")
                }
                say(R.string.setup_export_saved)
            } catch (e: Exception) {
                Log.e(TAG, "Could not save the setup", e)
                say(R.string.setup_export_failed)
            }
        }
    }

    /**
     * A share needs a `content://` URI, not a path, so the file is written to
     * the app's own cache and handed over through the manifest's provider,
     * with a read grant for this one URI.
     */
    private suspend fun writeForSharing(text: String): Uri = withContext(Dispatchers.IO) {
        val dir = File(context.cacheDir, SHARE_DIR).apply {
            mkdirs()
            // Only ever holds the file being shared, so it never piles up.
            listFiles()?.forEach(File::delete)
        }
        // Exporting twice on one day gives the same name, which is fine because the folder was
        // just emptied.
        val file = File(dir, fileName())
        file.writeText(text)
        FileProvider.getUriForFile(context, context.packageName + AUTHORITY_SUFFIX, file)
    }

    // --- Receiving -----------------------------------------------------------

    fun read(uri: Uri) {
        viewModelScope.launch {
            val state = when (val read = readFile(uri)) {
                is SetupRead.Failed -> ImportUiState(error = read.error)
                is SetupRead.Ok -> try {
                    // If this phone's own setup cannot be read, the file is reported as
                    // NOT_A_SETUP even though it decoded.
                    ImportUiState(file = read.file, dropped = read.dropped, current = share.current(), zone = share.zone())
                } catch (e: Exception) {
                    Log.e(TAG, "Could not read this phone's setup", e)
                    ImportUiState(error = SetupFileError.NOT_A_SETUP)
                }
            }
            // Replaces the whole import state, so choices from an earlier file do not carry over.
            _importUi.value = state
        }
    }

    /**
     * Any exception while opening, reading or decoding is reported as NOT_JSON; a missing stream
     * becomes empty bytes and goes to decode.
     */
    private suspend fun readFile(uri: Uri): SetupRead = try {
        withContext(Dispatchers.IO) {
            // Reads at most one byte past the 1 MiB cap, so a huge file is
            // never read whole.
            val bytes = context.contentResolver.openInputStream(uri)?.use { stream ->
                stream.readNBytesCompat(SetupFiles.MAX_BYTES + 1)
            } ?: ByteArray(0)
            // Exactly 1,048,576 bytes is allowed; reading 1,048,577 means the file is over the cap
            // and is refused before decoding.
            if (bytes.size > SetupFiles.MAX_BYTES) return@withContext SetupRead.Failed(SetupFileError.NOT_A_SETUP)
            SetupFiles.decode(bytes.decodeToString(), context.packageName)
        }
    } catch (e: Exception) {
        Log.e(TAG, "Could not read the file", e)
        SetupRead.Failed(SetupFileError.NOT_JSON)
    }

    fun toggleImport(part: SetupPart) {
        _importUi.update { it.copy(chosen = it.chosen.toggled(part)) }
    }

    /**
     * Write what was asked for. The plan is built from the read file, this
     * phone's current setup and the chosen parts, and the current setup is
     * re-read afterwards.
     */
    fun runImport(term: ImportTerm) {
        val ui = _importUi.value
        val file = ui.file ?: return
        // The busy flag is checked and set before the coroutine starts, so a second tap while an
        // import runs returns here and writes nothing twice.
        if (ui.busy) return
        _importUi.update { it.copy(busy = true) }
        viewModelScope.launch {
            try {
                // Uses the parts chosen when the tap happened; toggles made while the import runs
                // do not change this plan.
                val plan = SetupPlan.of(file, share.current(), ui.chosen)
                val result = share.apply(plan, term)
                _importUi.update { it.copy(current = share.current()) }
                // A total of zero shows its own message rather than a count of zero.
                _toast.value = if (result.total == 0) {
                    words().getString(R.string.setup_import_nothing)
                } else {
                    words().getString(R.string.setup_import_done, result.total.toString())
                }
            } catch (e: Exception) {
                Log.e(TAG, "Could not import", e)
                say(R.string.setup_error_not_setup)
            } finally {
                // Cleared in finally so a failed import still frees the button.
                _importUi.update { it.copy(busy = false) }
            }
        }
    }

    /** Clears the message once it has been shown. */
    fun dismissToast() {
        _toast.value = null
    }

    private fun say(res: Int) {
        _toast.value = words().getString(res)
    }

    private fun words() =
        AppLocales.wrap(context)

    /**
     * Always returns a new set, so the copied state differs and the flow emits it.
     */
    private fun Set<SetupPart>.toggled(part: SetupPart): Set<SetupPart> = if (part in this) this - part else this + part

    private companion object {
        const val TAG = "AdultsSetupShareVm"
        const val SHARE_DIR = "shared"
        const val MIME_JSON = "application/json"
        const val AUTHORITY_SUFFIX = ".setupfiles"
    }
}
