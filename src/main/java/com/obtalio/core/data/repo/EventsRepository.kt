package com.obtalio.core.data.repo

import com.obtalio.core.data.ObtalioDatabase
import com.obtalio.core.data.db.entity.PendingEventEntity

/** Device events waiting to be uploaded. */
class EventsRepository(db: ObtalioDatabase) {

    private val events = db.pendingEventDao()

    suspend fun record(type: String, atMs: Long, detail: String?) {
        events.insert(PendingEventEntity(type = type, at = atMs, detail = detail))
    }
}
