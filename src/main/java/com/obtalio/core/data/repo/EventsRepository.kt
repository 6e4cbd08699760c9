/*
 * Stores device events as rows and hands them out for upload in batches, oldest first. After an
 * upload, the caller clears everything up to the highest seq in the batch that was sent.
 */
package com.obtalio.core.data.repo

import com.obtalio.core.data.ObtalioDatabase
import com.obtalio.core.data.db.entity.PendingEventEntity

/** Device events waiting to be uploaded. */
class EventsRepository(db: ObtalioDatabase) {

    private val events = db.pendingEventDao()

    suspend fun record(type: String, atMs: Long, detail: String?) {
        events.insert(PendingEventEntity(type = type, at = atMs, detail = detail))
    }

    /** The oldest [limit] events not yet uploaded. */
    suspend fun pending(limit: Int): List<PendingEventEntity> = events.oldest(limit)

    /** Drops the uploaded events, up to and including [seq]. */
    suspend fun removeThrough(seq: Long) {
        // The bound is inclusive: passing the last seq of a batch removes that row and every row
        // with a lower seq.
        events.deleteThrough(seq)
    }
}
