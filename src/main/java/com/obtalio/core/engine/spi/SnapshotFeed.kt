/*
 * Polls once a second until storage is readable, then collects the snapshot flow forever. After
 * each failure or normal completion it pauses five seconds and requests a fresh flow.
 */
package com.obtalio.core.engine.spi

import com.obtalio.core.engine.model.EnforcementSnapshot
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow

/** Feeds snapshots from storage once it is readable, retrying after a failed build. */
object SnapshotFeed {
    private const val UNLOCK_POLL_MS = 1_000L
    private const val RETRY_MS = 5_000L

    /** Suspends until [readable] answers true. */
    suspend fun awaitReadable(readable: () -> Boolean) {
        while (!readable()) delay(UNLOCK_POLL_MS)
    }

    /**
     * Once [readable], collects [snapshots] into [onSnapshot]; a failure goes to [onError] and the
     * stream is collected again after a pause. Returns only when the caller is cancelled.
     */
    suspend fun collect(
        readable: () -> Boolean,
        snapshots: () -> Flow<EnforcementSnapshot>,
        onError: (Exception) -> Unit,
        onSnapshot: (EnforcementSnapshot) -> Unit,
    ) {
        awaitReadable(readable)
        while (true) {
            try {
                // A new flow is requested on every pass. A flow that completes normally also leads
                // to the pause and a fresh collection.
                snapshots().collect { onSnapshot(it) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                onError(e)
            }
            delay(RETRY_MS)
        }
    }
}
