package com.obtalio.core.engine.spi

/** Queues the acknowledgement of a server command. */
interface CommandAcks {
    /** Acknowledges [commandId] with [status] ("done" or "failed") and an optional [detail]. */
    suspend fun queue(commandId: String, status: String, detail: String?)
}
