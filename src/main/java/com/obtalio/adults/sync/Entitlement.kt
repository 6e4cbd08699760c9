package com.obtalio.adults.sync

import com.obtalio.core.engine.model.AdultState

/**
 * Where the "protect only while entitled" rule lives, so it can be tested
 * without a server.
 */
object Entitlement {
    /** The lifecycles under which the child holds the block. */
    private val COVERED = setOf(
        AdultState.TRIAL,
        AdultState.ACTIVE,
        AdultState.GRACE,
    )

    /** The lifecycles under which a child is never protected. */
    private val NEVER_PROTECTED = setOf(
        AdultState.PENDING,
        AdultState.REMOVED,
        AdultState.RELEASED,
    )

    /** Whether [served] is an entitled lifecycle. */
    fun covers(served: AdultState?): Boolean = served in COVERED

    /**
     * Whether to hold the block against what the server said.
     *
     * [servedRaw] is the lifecycle name as served (null = a reply that named
     * none), [storedRaw] is the lifecycle the child has stored, and
     * [everEnforced] is whether this child was enforced at least once.
     */
    fun protects(servedRaw: String?, storedRaw: String?, everEnforced: Boolean): Boolean {
        if (servedRaw == null) {
            // Once enforced, a child keeps the block whenever the reply names no state, whatever
            // is stored.
            if (everEnforced) return true
            // Without a served state: nothing stored releases, and a stored
            // state protects unless it is a never-protected lifecycle.
            if (storedRaw == null) return false
            // A stored "removed" releases, "grace" protects, and a name that does not parse
            // protects.
            return parse(storedRaw)?.let { it !in NEVER_PROTECTED } ?: true
        }
        val state = parse(servedRaw) ?: return true // an unknown state: keep the block
        // A served state decides regardless of everEnforced. A served "pending" releases even a
        // child that was enforced before.
        return covers(state)
    }

    /** Parse a lifecycle name case-insensitively, accepting dashes for underscores. */
    fun parse(raw: String?): AdultState? = AdultState.parse(raw)
}
