package com.obtalio.core.engine.spi

import com.obtalio.core.engine.model.EnforcementSnapshot

/** Where the engine reads the current [EnforcementSnapshot]. */
interface SnapshotSource {
    /** The current snapshot; [EnforcementSnapshot.EMPTY] until one is built. */
    fun current(): EnforcementSnapshot

    /** Whether a snapshot was built from storage yet. */
    fun loaded(): Boolean
}
