/*
 * Deduplicates server commands through a table of seen IDs. claim() inserts a row marked pending
 * and reports whether the insert happened. recordAck() and markAcked() later update that same row
 * by its ID.
 */
package com.obtalio.core.data.repo

import com.obtalio.core.data.ObtalioDatabase
import com.obtalio.core.data.db.entity.CommandSeenEntity

/** The server commands this device has claimed, so a command delivered twice runs once. */
class CommandsRepository(db: ObtalioDatabase) {

    /**
     * claim() treats an insertIfAbsent result of -1 as an existing row; any other value counts as
     * a fresh claim.
     */
    private val commands = db.commandSeenDao()

    /** Claims command [id]; true the first time it is seen, false for a repeat delivery. */
    suspend fun claim(id: String, type: String, nowMs: Long): Boolean =
        commands.insertIfAbsent(CommandSeenEntity(id = id, type = type, receivedAt = nowMs, ackState = PENDING)) != -1L

    /** Keeps the ack [status] and [detail] this device gives command [commandId]. */
    suspend fun recordAck(commandId: String, status: String, detail: String?) {
        commands.setAck(commandId, status, detail)
    }

    /**
     * Sets the row's ack state to the acked marker, the counterpart of the pending state written
     * by claim().
     */
    suspend fun markAcked(commandId: String) {
        commands.setAckState(commandId, ACKED)
    }

    private companion object {
        const val PENDING = "pending"
        const val ACKED = "acked"
    }
}
