/*
 * A process-wide set that only grows. The blocker service adds each tick's suspension refusals,
 * readers get a copy, and it empties only when the process restarts.
 */
package com.obtalio.core.engine.policy

import java.util.concurrent.ConcurrentHashMap

/** The installed packages Android refused to suspend in this process. */
object UnsuspendablePackages {
    private val refused = ConcurrentHashMap.newKeySet<String>()

    /** The refusals seen so far. */
    fun current(): Set<String> = refused.toSet()

    /** Records [packages] as refused. */
    internal fun add(packages: Collection<String>) {
        refused += packages
    }
}
