package com.obtalio.adults.share

/** Why an import was refused. */
enum class SetupFileError {
    NOT_JSON,
    NOT_A_SETUP,
    NEWER_VERSION,
    EMPTY,
}
