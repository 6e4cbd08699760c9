package com.obtalio.core.engine.spi

import com.obtalio.core.engine.mode.Resolved
import com.obtalio.core.engine.model.EnforcementSnapshot

/** The product's choice of the kiosk a snapshot holds the phone in. */
interface ModeSource {
    /** The kiosk [snapshot] resolves to at [nowMs]. */
    fun resolve(snapshot: EnforcementSnapshot, nowMs: Long): Resolved
}
