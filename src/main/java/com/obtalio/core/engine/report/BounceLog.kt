/*
 * Forwards each bounce to one replaceable sink, volatile so a bind made on another thread is seen.
 * Bounces recorded before bind are dropped.
 */
package com.obtalio.core.engine.report

/** Counts the times the user was turned away from a blocked app; the product binds the sink. */
object BounceLog {
    @Volatile private var sink: (String, Long) -> Unit = { _, _ -> }

    /** Sends every later bounce, as package and time, to [sink]. */
    fun bind(sink: (String, Long) -> Unit) {
        this.sink = sink
    }

    /** The user was turned away from [packageName] at [atMs]. */
    internal fun record(packageName: String, atMs: Long) = sink(packageName, atMs)
}
