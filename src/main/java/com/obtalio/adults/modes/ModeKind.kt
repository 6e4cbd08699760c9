package com.obtalio.adults.modes

/** Which of the modes the parent can run is on. */
enum class ModeKind {
    /**
     * Constant names are stored in history and tone keys, so renaming one breaks saved data.
     */
    SLEEP,

    STUDY,

    STRICT,

    /** A run the parent named. */
    CUSTOM,
}
