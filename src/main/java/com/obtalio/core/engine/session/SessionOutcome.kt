package com.obtalio.core.engine.session

/** What came of asking the engine to start or end a session. */
sealed interface SessionOutcome {
    /** The session started. */
    data object Started : SessionOutcome

    /** The running session ended. */
    data object Ended : SessionOutcome

    /** The engine refused, for [reason]. */
    data class Refused(val reason: SessionRefusal) : SessionOutcome
}
