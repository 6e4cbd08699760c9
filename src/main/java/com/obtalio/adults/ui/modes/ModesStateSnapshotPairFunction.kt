/*
 * Joins the enforcement snapshot and the session into one pair, both unchanged.
 */
package com.obtalio.adults.ui.modes

import com.obtalio.core.data.db.entity.SessionEntity
import com.obtalio.core.engine.model.EnforcementSnapshot

/** Pairs the enforcement snapshot with the current session. */
internal class ModesStateSnapshotPairFunction {
    /**
     * The session may be null, and the pair keeps that null.
     */
    operator fun invoke(
        snapshot: EnforcementSnapshot,
        session: SessionEntity?,
    ): Pair<EnforcementSnapshot, SessionEntity?> = snapshot to session
}
