package com.obtalio.adults.data

import androidx.room.withTransaction
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow

/**
 * Access to the on-device mode terms.
 */
@Singleton
class ModeTermsRepository @Inject constructor(
    private val db: AdultsDatabase,
) {
    private val terms: ModeTermDao = db.modeTermDao()

    fun observeAll(): Flow<List<ModeTermEntity>> = terms.observeAll()

    suspend fun byClientId(clientId: String): ModeTermEntity? = terms.byClientId(clientId)

    /**
     * Writes (or, for a null [term], deletes) the term of [clientId] and then
     * runs [write], both in one transaction.
     */
    suspend fun <T> together(clientId: String, term: ModeTermEntity?, write: suspend () -> T): T =
        db.withTransaction {
            // The term change runs first and shares the transaction with write, so if write
            // throws, the delete or upsert is rolled back too.
            if (term == null) terms.delete(clientId) else terms.upsert(term)
            write()
        }

    /**
     * Install the server's served terms. Client ids in [spared] keep their
     * local rows untouched.
     */
    suspend fun replaceFromServer(served: List<ModeTermEntity>, spared: Set<String>) {
        // Drop local rows that are neither served nor spared.
        terms.deleteExcept(served.map { it.clientId } + spared)
        for (row in served) {
            // A spared id keeps its local row even when the server serves it, since deleteExcept
            // above also left that row in place.
            if (row.clientId in spared) continue
            terms.upsert(row)
        }
    }
}
