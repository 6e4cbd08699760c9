package com.obtalio.core.engine.session

/** Why the engine refused to start or end a session. */
enum class SessionRefusal {
    /** A session is already running. */
    SESSION_RUNNING,

    /** The account's lifecycle holds the phone. */
    STATE_KIOSK,

    /** Protection is off. */
    PROTECTION_OFF,

    /** A chosen app is blocked right now, so a session may not allow it. */
    FLOOR_ITEM,

    /** The duration is not a positive number of seconds. */
    INVALID_DURATION,

    /** The running session is mandatory and may not be ended early. */
    SESSION_MANDATORY,

    /** No session is running. */
    NO_SESSION,
}
