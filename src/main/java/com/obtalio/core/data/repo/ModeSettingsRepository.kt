/*
 * Keeps the single Study, Sleep and Strict settings row, id 1. Every local save writes that row
 * and appends a patch to the outbox in one transaction, so neither can be stored without the
 * other.
 */
package com.obtalio.core.data.repo

import androidx.room.withTransaction
import com.obtalio.core.data.ObtalioDatabase
import com.obtalio.core.data.db.entity.ModeSettingsEntity
import com.obtalio.core.data.db.entity.PendingMutationEntity
import kotlinx.coroutines.flow.Flow

/** The Study, Sleep and Strict settings (the single row). */
class ModeSettingsRepository(private val db: ObtalioDatabase) {

    private val settings = db.modeSettingsDao()
    private val outbox = db.pendingMutationDao()

    /** The stored settings, reactively; null while none are stored. */
    fun observe(): Flow<ModeSettingsEntity?> = settings.observe(ID)

    /** The stored settings, or the defaults while none are stored. */
    suspend fun currentOrDefault(): ModeSettingsEntity = settings.current(ID) ?: ModeSettingsEntity()

    /** Stores [settings] and queues their [kind] patch, together. */
    suspend fun saveLocal(settings: ModeSettingsEntity, kind: String, payloadJson: String, deviceTime: Long) {
        db.withTransaction {
            this.settings.upsert(settings)
            // The kind string doubles as the clientId, so every patch of one kind shares a
            // clientId. Nothing here removes earlier patches, so each save adds one more row to
            // the outbox.
            outbox.insert(PendingMutationEntity(kind = kind, payload = payloadJson, clientId = kind, createdAt = deviceTime))
        }
    }

    private companion object {
        /**
         * Both observe and currentOrDefault read this one row.
         */
        const val ID = 1
    }
}
