/*
 * Turns a text account dump into distinct Account records. entries keeps only the lines that sit
 * inside an "Accounts:" block and pulls out their name and type. parse then builds a label for
 * each pair, drops repeats and asks the supplied callback for each type's package.
 */
package com.obtalio.adults.selfbind

/**
 * Pure parser for the account dump.
 */
internal object AccountPrep {
    private val LIST_HEADER = Regex("^Accounts:\\s*\\d+")
    /**
     * The name part is optional, so "Account {type=x}" gives an empty name; the greedy (.*)
     * backtracks to the last ", type=", so a name containing commas is kept whole.
     */
    private val ENTRY = Regex("^Account\\s*\\{(?:name=(.*),\\s*)?type=([^}]*)\\}\$")
    private val LINE_BREAKS = Regex("[\r\n]+")

    fun parse(dump: String, pkgForType: (String) -> String?): List<Account> {
        val seen = LinkedHashMap<String, Account>()
        for ((name, type) in entries(dump)) {
            val label = if (name.isNotBlank()) "$name ($type)" else type
            // Keyed on name plus type, the first occurrence wins, e.g. two "a@b" / "com.x" entries
            // yield one Account labelled "a@b (com.x)", while a nameless entry is labelled just
            // "com.x".
            seen.putIfAbsent("$name/$type", Account(label, type, pkgForType(type)))
        }
        return seen.values.toList()
    }

    private fun entries(dump: String): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        var inList = false
        for (rawLine in LINE_BREAKS.split(dump)) {
            val line = rawLine.trim()
            when {
                // A header such as "Accounts: 2" opens the list; Account lines before any header
                // are ignored.
                LIST_HEADER.containsMatchIn(line) -> inList = true
                inList && line.startsWith("Account {") -> {
                    val m = ENTRY.find(line)
                    if (m != null) out.add(m.groupValues[1].trim() to m.groupValues[2].trim())
                }
                line.isNotEmpty() -> inList = false  // any other line ends the Accounts: list
            }
        }
        return out
    }

    data class Account(val label: String, val type: String, val pkg: String?)
}
