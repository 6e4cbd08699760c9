package com.obtalio.adults.sync

/** How a refresh went. */
enum class RefreshOutcome {
    /** The app list went up and the server answered fine (or was not asked). */
    UPDATED,

    /** The server was unreachable. */
    OFFLINE,

    /** The app list did not go up, or the server answered with a failure. */
    FAILED;

    companion object {
        /**
         * The verdict from whether the local app list went up and how the server answered.
         */
        fun of(listed: Boolean, server: Reach?): RefreshOutcome = when {
            // A local list that did not go up wins over any server answer. A null server means it
            // was not asked, and that counts as updated.
            !listed -> FAILED
            server == null || server == Reach.OK -> UPDATED
            server == Reach.OFFLINE -> OFFLINE
            else -> FAILED
        }
    }
}
