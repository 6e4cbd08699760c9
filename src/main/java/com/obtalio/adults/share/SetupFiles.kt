/*
 * Reads and writes setup files as JSON: encode serialises a SetupFile as pretty-printed text,
 * while decode parses text, checks the format tag and version, then builds a new SetupFile from
 * cleaned sections. Each section passes through the private clean extensions and packages, which
 * reject invalid entries, remove duplicates and cap list sizes. Decode reports how many top-level
 * entries failed cleaning alongside the result. A file left with nothing usable fails as EMPTY
 * instead of succeeding.
 */
package com.obtalio.adults.share

import com.obtalio.adults.ui.rules.BlockHours
import com.obtalio.adults.ui.rules.DomainInput
import com.obtalio.adults.ui.rules.PackageInput
import com.obtalio.adults.ui.rules.SecurityFactors
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object SetupFiles {

    private val MODE_ICONS = setOf(
        "book", "moon", "clock", "home", "user",
        "globe", "shield", "app", "mosque", "car",
    )

    const val MAX_BYTES = 1024 * 1024

    private const val MAX_APPS = 500
    private const val MAX_SITES = 500
    private const val MAX_MODE_APPS = 200
    private const val MAX_CUSTOM_MODES = 24
    private const val MAX_CUSTOM_MODE_APPS = 50
    private const val MINUTES_PER_DAY = 24 * 60
    private const val MAX_SLEEP_WINDOW_MIN = 12 * 60
    private const val MAX_MODE_NAME = 24
    private const val MAX_APP_NAME = 80

    /**
     * Unknown keys are ignored so extra fields still parse, and with explicitNulls off, null
     * fields are left out when encoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = true
        encodeDefaults = true
        explicitNulls = false
    }

    fun encode(file: SetupFile): String = json.encodeToString(SetupFile.serializer(), file)

    fun decode(text: String, selfPackage: String): SetupRead {
        // The tag is read before full decoding, so a JSON object of another kind reports
        // NOT_A_SETUP instead of failing as a decode error; any exception here, such as a
        // non-object top level or a missing required field, becomes NOT_JSON.
        val parsed = try {
            val obj = json.parseToJsonElement(text).jsonObject
            val tag = obj["format"]?.jsonPrimitive?.contentOrNull
            if (tag != SetupFile.FORMAT) return SetupRead.Failed(SetupFileError.NOT_A_SETUP)
            json.decodeFromJsonElement(SetupFile.serializer(), obj)
        } catch (e: Exception) {
            return SetupRead.Failed(SetupFileError.NOT_JSON)
        }
        if (parsed.format != SetupFile.FORMAT) return SetupRead.Failed(SetupFileError.NOT_A_SETUP)
        // Older versions are accepted; only a version above the current one is refused.
        if (parsed.version > SetupFile.VERSION) return SetupRead.Failed(SetupFileError.NEWER_VERSION)

        // Counts only conversions that returned null plus rejected study or sleep modes; entries
        // removed by distinct, take or packages are not counted.
        var dropped = 0
        // Converts each item, counting the ones that had to be thrown away.
        fun <T, R : Any> keep(items: List<T>, convert: (T) -> R?): List<R> {
            val out = ArrayList<R>()
            for (item in items) {
                val v = convert(item)
                if (v == null) dropped++
                if (v != null) out.add(v)
            }
            return out
        }

        // Cleaning runs before de-duplication, so the first valid entry per package wins: if two
        // entries share a package and the first has an invalid limit, the first is counted as
        // dropped and the second is kept.
        val apps = keep(parsed.apps) { it.clean(selfPackage) }
            .distinctBy { it.packageName }
            .take(MAX_APPS)
        // Normalising first lets spellings that normalise to the same domain collapse into one
        // entry.
        val sites = keep(parsed.sites) { DomainInput.normalise(it) }
            .distinct()
            .take(MAX_SITES)
        // Only factors listed in SecurityFactors.ORDER survive.
        val factors = keep(parsed.factors) { it.takeIf { f -> f in SecurityFactors.ORDER } }
            .distinct()

        val modes = parsed.modes?.let { m ->
            val study = m.study?.clean(selfPackage)
            if (m.study != null && study == null) dropped++
            val sleep = m.sleep?.clean(selfPackage)
            if (m.sleep != null && sleep == null) dropped++
            val custom = keep(m.custom) { it.clean(selfPackage) }
                .distinctBy { it.name.trim().lowercase(Locale.ROOT) }
                .take(MAX_CUSTOM_MODES)
            SetupModes(study = study, sleep = sleep, custom = custom)
        }

        val cleaned = SetupFile(
            exportedAt = parsed.exportedAt,
            apps = apps,
            sites = sites,
            modes = modes,
            factors = factors,
        )
        // Modes holding only an empty custom list still count as empty.
        val empty = cleaned.apps.isEmpty() && cleaned.sites.isEmpty() &&
                cleaned.factors.isEmpty() &&
                cleaned.modes?.study == null && cleaned.modes?.sleep == null &&
                cleaned.modes?.custom.isNullOrEmpty()
        return if (empty) SetupRead.Failed(SetupFileError.EMPTY)
        else SetupRead.Ok(cleaned, dropped)
    }

    // The key custom modes are matched by.
    fun modeKey(name: String): String = name.trim().lowercase(Locale.ROOT)

    /**
     * Invalid package strings are skipped silently and never added to the dropped count.
     */
    private fun packages(list: List<String>, self: String, max: Int): List<String> =
        list.mapNotNull { PackageInput.parse(it, self) }
            .distinct()
            .take(max)

    private fun SetupApp.clean(self: String): SetupApp? {
        val pkg = PackageInput.parse(packageName, self) ?: return null
        // The label is trimmed, cut to 80 characters, and becomes null if blank.
        val label = name?.trim()?.take(MAX_APP_NAME)?.ifEmpty { null }
        return when (kind) {
            // A limit entry needs minutesPerDay in 1..1439; if it is missing or out of range, the
            // whole app is rejected.
            SetupApp.KIND_LIMIT -> SetupApp(
                packageName = pkg,
                kind = SetupApp.KIND_LIMIT,
                name = label,
                minutesPerDay = minutesPerDay?.takeIf { it in 1..(MINUTES_PER_DAY - 1) }
                    ?: return null,
            )
            SetupApp.KIND_BLOCK -> SetupApp(
                packageName = pkg,
                kind = SetupApp.KIND_BLOCK,
                name = label,
                windowStartMin = hours?.startMin,
                windowEndMin = hours?.endMin,
            )
            else -> null
        }
    }

    /**
     * The duration must fall between 1 and 1440 minutes inclusive.
     */
    private fun SetupStudy.clean(self: String): SetupStudy? =
        if (durationMin !in 1..MINUTES_PER_DAY) null
        else SetupStudy(durationMin = durationMin, apps = packages(apps, self, MAX_MODE_APPS))

    private fun SetupSleep.clean(self: String): SetupSleep? {
        val window = BlockHours(startMin, endMin)
        if (!window.valid) return null
        // The span wraps past midnight: start 1320 (22:00) and end 360 (06:00) give (360 - 1320 +
        // 1440) % 1440 = 480, which is within the 720 limit and kept.
        val span = (window.endMin - window.startMin + MINUTES_PER_DAY) % MINUTES_PER_DAY
        if (span > MAX_SLEEP_WINDOW_MIN) return null
        return SetupSleep(
            startMin = window.startMin,
            endMin = window.endMin,
            apps = packages(apps, self, MAX_MODE_APPS),
        )
    }

    private fun SetupCustomMode.clean(self: String): SetupCustomMode? {
        val cleanName = name.trim()
        // The length limit of 24 applies after trimming.
        if (cleanName.isEmpty() || cleanName.length > MAX_MODE_NAME) return null
        if (icon !in MODE_ICONS) return null
        if (durationMin !in 1..MINUTES_PER_DAY) return null
        // The window is kept only when both ends are present and valid; otherwise it is dropped
        // but the mode itself survives.
        val window = if (windowStartMin != null && windowEndMin != null)
            BlockHours(windowStartMin, windowEndMin).takeIf { it.valid }
        else null
        return SetupCustomMode(
            name = cleanName,
            icon = icon,
            durationMin = durationMin,
            apps = packages(apps, self, MAX_CUSTOM_MODE_APPS),
            windowStartMin = window?.startMin,
            windowEndMin = window?.endMin,
        )
    }
}
