package com.obtalio.adults.share

/**
 * What reading a setup file gave: the file, with [Ok.dropped] counting the entries that were
 * discarded to read it, or the reason it failed.
 */
sealed interface SetupRead {
    /**
     * A file may still be Ok when dropped is above zero.
     */
    data class Ok(val file: SetupFile, val dropped: Int) : SetupRead
    data class Failed(val error: SetupFileError) : SetupRead
}
