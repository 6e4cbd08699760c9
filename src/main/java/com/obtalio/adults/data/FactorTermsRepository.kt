package com.obtalio.adults.data

import android.util.Log
import androidx.room.withTransaction
import com.obtalio.core.data.db.dao.FactorTermDao
import com.obtalio.core.data.db.dao.PendingMutationDao
import com.obtalio.core.data.db.entity.FactorTermEntity
import com.obtalio.core.data.db.entity.PendingMutationEntity
import com.obtalio.core.network.Instants
import com.obtalio.core.network.dto.FactorView
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow

@Singleton
class FactorTermsRepository @Inject constructor(
    private val db: AdultsDatabase,
) {
    private val terms: FactorTermDao = db.factorTermDao()
    private val outbox: PendingMutationDao = db.pendingMutationDao()

    /** The caretaker's full factor roster, reactively. */
    fun observeAll(): Flow<List<FactorTermEntity>> = terms.observeAll()
    suspend fun byFactor(factor: String): FactorTermEntity? = terms.byFactor(factor)

    /**
     * Reconcile the cached terms with a fresh GET. Server rows replace cached ones, EXCEPT
     * `pending_create` (a queued `set_factor` hasn't reached the server yet, so the local row
     * stays), and factors the server no longer returns are dropped.
     */
    suspend fun replaceFromServer(views: List<FactorView>) {
        // Prunes first, so the per-factor lookups below only see factors the server still returns.
        terms.deleteExcept(views.map { it.factor })
        val toUpsert = views.mapNotNull { v ->
            val existing = terms.byFactor(v.factor)
            // Only `pending_create` rows are shielded; a `refused` or `synced` row is overwritten
            // with the server's values.
            if (existing?.syncState == "pending_create") null
            else FactorTermEntity(v.factor, v.enabled, v.mandatory, v.lifetime, Instants.toEpochMillis(v.lockedUntil), "synced")
        }
        // Every returned factor may be pending, so the upsert can be skipped.
        if (toUpsert.isNotEmpty()) terms.upsert(toUpsert)
    }

    // ------------------------------------------------------------------ write

    /**
     * Caretaker set_factor intent: write the next factor state optimistically and enqueue a
     * `set_factor` mutation, atomically. [payloadJson] is the serialized request the caller built
     * from the next state; this repo just stores what it's given.
     *
     * Any unacked set_factor for the same factor is dropped first (one pending intent per factor).
     */
    suspend fun setLocal(term: FactorTermEntity, payloadJson: String, createdAtMs: Long): Long =
        db.withTransaction {
            // Marking it `pending_create` stops a refresh from overwriting this optimistic row
            // until `adoptServer` marks it synced.
            terms.upsert(term.copy(syncState = "pending_create"))
            // The factor name is the mutation's clientId. Replacing it inside the transaction
            // means there is always exactly one queued set_factor per factor.
            outbox.byClientId(term.factor, "set_factor")?.let { outbox.deleteBySeq(it.seq) }
            // This insert is the transaction's last expression, so its Long is what setLocal
            // returns.
            outbox.insert(PendingMutationEntity(
                kind = "set_factor",
                payload = payloadJson,
                clientId = term.factor,
                createdAt = createdAtMs,
            ))
        }

    /** Adopt an authoritative server FactorView into the cache (a successful set_factor response). */
    suspend fun adoptServer(view: FactorView) {
        // Overwrites whatever sync state is cached, including `pending_create`.
        terms.upsert(FactorTermEntity(view.factor, view.enabled, view.mandatory,
            view.lifetime, Instants.toEpochMillis(view.lockedUntil), "synced"))
    }

    /** Tag a factor's cached row with a refusal; does nothing if the factor isn't cached. */
    suspend fun markRefused(factor: String, code: String) {
        val existing = terms.byFactor(factor) ?: return
        // Only the state changes; the optimistic values stay until the next server refresh
        // replaces them.
        terms.upsert(existing.copy(syncState = "refused"))
        Log.w(TAG, "Factor $factor refused: $code")
    }

    private companion object { const val TAG = "AdultsFactorTerms" }
}
