/*
 * Passes each event to one replaceable sink. Events raised before bind reach a no-op and are lost,
 * and a later bind replaces the earlier sink.
 */
package com.obtalio.core.engine.report

/** Device events the engine raises for the server's event log; the product binds the sink. */
object DeviceEvents {

    /**
     * One event.
     *
     * @property type The event type, e.g. "wrong_product".
     * @property atMs When it happened, on the engine clock.
     * @property detail A short detail, if any.
     */
    data class Event(val type: String, val atMs: Long, val detail: String?)

    /**
     * Volatile so a sink bound on one thread is seen by every thread that raises.
     */
    @Volatile private var sink: (Event) -> Unit = {}

    /** Sends every later event to [sink]. */
    fun bind(sink: (Event) -> Unit) {
        this.sink = sink
    }

    /** Raises an event of [type] at [atMs]. */
    fun raise(type: String, atMs: Long, detail: String? = null) = sink(Event(type, atMs, detail))
}
