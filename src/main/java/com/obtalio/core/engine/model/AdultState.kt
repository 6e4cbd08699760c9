/*
 * Lifecycle states with a lenient parser. parse matches a served name ignoring case and reading
 * dashes as underscores, so "released" gives RELEASED. A null or unknown name gives null.
 */
package com.obtalio.core.engine.model

/**
 * Where the account's protection stands in its lifecycle, as the server's policy names it and as
 * the engine derives it between policy fetches.
 */
enum class AdultState {
    PENDING,
    TRIAL,
    ACTIVE,
    GRACE,
    RELEASED,
    REMOVED,
    ;

    companion object {
        /** A served state name, matched ignoring case, with dashes read as underscores. */
        fun parse(raw: String?): AdultState? =
            raw?.let { value -> entries.firstOrNull { it.name.equals(value.replace('-', '_'), true) } }
    }
}
