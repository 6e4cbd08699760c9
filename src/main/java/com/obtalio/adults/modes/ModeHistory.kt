/*
 * Keeps a record of finished mode runs, the run still in progress, and the tone each mode plays
 * when it ends. Finished runs live in a JSON file in app storage and are mirrored in a StateFlow,
 * which is filled from that file the first time runs or append is called. The open run and the
 * tones live in a private SharedPreferences store. append adds a closed run, prunes old ones,
 * publishes the new list and rewrites the whole file. runsSoFar adds the open run to the published
 * list, cut off at the given time.
 */
package com.obtalio.adults.modes

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Which modes ran, and for how long.
 *
 * Runs that ended within the last sixty two days are kept.
 */
object ModeHistory {

    private const val TAG = "ModeHistory"

    private const val PREFS = "mode_history"
    private const val FILE = "mode_runs.json"

    // Prefix of the keys holding the sound played when a run ends.
    private const val KEY_TONE = "end_tone"

    // The run in progress, kept outside the history file.
    private const val KEY_OPEN = "open_run"

    /**
     * Used with MS_PER_DAY as a cutoff of 62 × 86,400,000 = 5,356,800,000 ms, measured back from
     * the caller's nowMs to a run's end.
     */
    private const val KEEP_DAYS = 62L
    private const val MS_PER_DAY = 86_400_000L

    /**
     * Holds only closed, non-custom runs, and stays empty until ensureLoaded has read the file.
     */
    private val runsFlow = MutableStateFlow<List<ModeRun>>(emptyList())

    /**
     * Set under the lock but read without it, so the file is read at most once per process.
     */
    @Volatile
    private var loaded = false

    // ──────────────────────────────────────────────
    //  Reading
    // ──────────────────────────────────────────────

    fun runs(context: Context): StateFlow<List<ModeRun>> {
        ensureLoaded(context)
        return runsFlow.asStateFlow()
    }

    /**
     * Every run, including the one in progress unless it is a custom run.
     */
    fun runsSoFar(context: Context, nowMs: Long): List<ModeRun> =
        runs(context).value + listOfNotNull(
            openRun(context)?.takeIf { nowMs > it.startMs && it.kind != ModeKind.CUSTOM }
                ?.let { ModeRun(it.kind, it.startMs, nowMs) },
        )

    // ──────────────────────────────────────────────
    //  The tone
    // ──────────────────────────────────────────────

    /** The sound a mode's end plays, or null for silence. */
    fun tone(context: Context, kind: ModeKind, name: String? = null): Uri? =
        prefs(context).getString(toneKey(kind, name), null)
            ?.takeIf { it.isNotBlank() }
            ?.let(Uri::parse)

    /**
     * A null uri is stored as an empty string, which tone reads as silence.
     */
    fun setTone(context: Context, kind: ModeKind, name: String?, uri: Uri?) {
        prefs(context).edit()
            .putString(toneKey(kind, name), uri?.toString().orEmpty())
            .apply()
    }

    /**
     * SLEEP gives "end_tone:SLEEP", a custom run named Reading gives "end_tone:CUSTOM:Reading",
     * and an unnamed custom run gives "end_tone:CUSTOM:", so each custom name keeps its own tone.
     */
    private fun toneKey(kind: ModeKind, name: String?): String =
        if (kind == ModeKind.CUSTOM) {
            "$KEY_TONE:${kind.name}:${name.orEmpty()}"
        } else {
            "$KEY_TONE:${kind.name}"
        }

    // ──────────────────────────────────────────────
    //  Writing
    // ──────────────────────────────────────────────

    /** The run in progress, or null when there is none or it cannot be read. */
    @Synchronized
    internal fun openRun(context: Context): OpenRun? =
        prefs(context).getString(KEY_OPEN, null)?.let { raw ->
            try {
                // A missing field, or a kind that matches no ModeKind constant, lands in the
                // catch, so the open run reads as null.
                val o = JSONObject(raw)
                OpenRun(
                    kind = ModeKind.valueOf(o.getString("kind")),
                    key = o.getString("key"),
                    startMs = o.getLong("start"),
                    plannedEndMs = if (o.isNull("planned_end")) null else o.getLong("planned_end"),
                    name = o.optString("name").ifBlank { null },
                )
            } catch (e: Exception) {
                Log.w(TAG, "unreadable open run", e)
                null
            }
        }

    @Synchronized
    internal fun saveOpenRun(context: Context, open: OpenRun?) {
        val raw =
            open?.let {
                JSONObject()
                    .put("kind", it.kind.name)
                    .put("key", it.key)
                    .put("start", it.startMs)
                    .put("planned_end", it.plannedEndMs ?: JSONObject.NULL)
                    .put("name", it.name.orEmpty())
                    .toString()
            }
        // A null open run stores null, which SharedPreferences treats as removing the key, so
        // openRun then returns null.
        prefs(context).edit().putString(KEY_OPEN, raw).apply()
    }

    @Synchronized
    internal fun append(context: Context, run: ModeRun, nowMs: Long) {
        ensureLoaded(context)

        // Custom runs are not kept in the history.
        if (run.kind == ModeKind.CUSTOM) return

        // Pruning happens only here: a run that ended ten days before nowMs stays, and one that
        // ended sixty three days before is dropped. Runs loaded from the file wait for the next
        // append to be pruned.
        val updated =
            (runsFlow.value + run).filter { nowMs - it.endMs <= KEEP_DAYS * MS_PER_DAY }
        runsFlow.value = updated

        val json =
            JSONArray().also { arr ->
                updated.forEach {
                    arr.put(
                        JSONObject()
                            .put("kind", it.kind.name)
                            .put("start", it.startMs)
                            .put("end", it.endMs),
                    )
                }
            }

        try {
            // The flow is already updated, so if this write fails, memory and file disagree until
            // a later append succeeds.
            File(context.filesDir, FILE).writeText(json.toString())
        } catch (e: Exception) {
            Log.w(TAG, "could not save the mode history", e)
        }
    }

    // ──────────────────────────────────────────────
    //  Loading
    // ──────────────────────────────────────────────

    @Synchronized
    private fun ensureLoaded(context: Context) {
        if (loaded) return
        // Marked before reading, so a missing or unreadable file is not tried again on later
        // calls.
        loaded = true

        val file = File(context.applicationContext.filesDir, FILE)
        if (!file.exists()) return

        runsFlow.value =
            try {
                val arr = JSONArray(file.readText())
                buildList(arr.length()) {
                    for (i in 0 until arr.length()) {
                        val o = arr.getJSONObject(i)
                        add(
                            ModeRun(
                                kind = ModeKind.valueOf(o.getString("kind")),
                                startMs = o.getLong("start"),
                                endMs = o.getLong("end"),
                            ),
                        )
                    }
                }
            } catch (e: Exception) {
                // An unreadable history is replaced by an empty one.
                Log.w(TAG, "unreadable mode history, starting fresh", e)
                emptyList()
            }
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
