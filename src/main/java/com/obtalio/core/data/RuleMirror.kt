/*
 * Works out, without touching storage, which stored rules to delete and which served rules to
 * write. Locally pending rules are protected from both.
 */
package com.obtalio.core.data

import com.obtalio.core.data.db.entity.RuleEntity

/**
 * How a served rule list lands on the stored one. A rule with a change of its own still queued
 * (`pending_*`) is left as it is, whatever the server says; every other stored rule the server no
 * longer serves goes, and served rules that differ from the stored ones are written.
 */
object RuleMirror {

    data class Plan(val deleteIds: List<String>, val upserts: List<RuleEntity>)

    fun plan(local: List<RuleEntity>, incoming: List<RuleEntity>): Plan {
        val stored = local.associateBy { it.id }
        /**
         * A rule is pending when its syncState starts with the pending_ prefix.
         */
        val pending = local.filter { it.syncState.startsWith(PENDING) }.mapTo(HashSet()) { it.id }
        val served = incoming.mapTo(HashSet()) { it.id }
        /**
         * With local {a, b pending} and served {b′, c}, a is deleted and only c is upserted. b′ is
         * skipped because b is pending. A served rule that equals its stored copy is not written.
         */
        return Plan(
            deleteIds = local.map { it.id }.filter { it !in served && it !in pending },
            upserts = incoming.filter { it.id !in pending && stored[it.id] != it },
        )
    }

    private const val PENDING = "pending_"
}
