package com.obtalio.core.engine.mode

/** What holds the phone on the lock screen, if anything. */
enum class Kiosk {
    /** Nothing: the phone is free. */
    NONE,

    /** The account's lifecycle pauses the phone down to its lifeline apps. */
    STATE,

    /** The sleep window. */
    SLEEP,

    /** A Study session or a scheduled custom mode. */
    STUDY,

    /** A Strict session: no apps at all. */
    STRICT,
}
