/*
 * The two focus-session kinds a SessionSnapshot's type can hold.
 */
package com.obtalio.core.engine.model

/** The two kinds of focus session the engine runs. */
enum class SessionType {
    STUDY,
    STRICT,
}
