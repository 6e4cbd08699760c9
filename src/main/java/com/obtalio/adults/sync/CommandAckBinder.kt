/*
 * Records an engine command acknowledgement in two places: on the command's own row through
 * CommandsRepository, and as an ack_command mutation in the outbox keyed by the command id.
 * MutationDrainer later sends the queued mutation.
 */
package com.obtalio.adults.sync

import com.obtalio.core.data.repo.CommandsRepository
import com.obtalio.core.data.repo.OutboxRepository
import com.obtalio.core.engine.spi.CommandAcks
import com.obtalio.core.engine.spi.EngineHooks
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json

/**
 * The engine's command-ack hook: keeps the ack on the claimed command and queues it in the outbox
 * (`ack_command`), which [MutationDrainer] sends.
 */
@Singleton
class CommandAckBinder @Inject constructor(
    private val commands: CommandsRepository,
    private val outbox: OutboxRepository,
    private val json: Json,
) : CommandAcks {

    /** A later ack of the same command replaces one still queued. */
    override suspend fun queue(commandId: String, status: String, detail: String?) {
        // The local record is written first, so if queueing then throws, the ack is kept locally
        // but never queued.
        commands.recordAck(commandId, status, detail)
        val payload = json.encodeToString(AckEnvelope.serializer(), AckEnvelope(commandId, status, detail))
        // Passing commandId as the key is what lets a newer ack replace one for the same command.
        // The timestamp comes from the engine clock.
        outbox.enqueueLatest(KIND, payload, commandId, EngineHooks.nowMs())
    }

    private companion object {
        const val KIND = "ack_command"
    }
}
