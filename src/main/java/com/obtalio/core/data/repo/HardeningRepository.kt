/*
 * Exposes the single stored hardening row, id 1, as a read-only flow.
 */
package com.obtalio.core.data.repo

import com.obtalio.core.data.ObtalioDatabase
import com.obtalio.core.data.db.entity.HardeningEntity
import kotlinx.coroutines.flow.Flow

/** The served hardening (the single row). */
class HardeningRepository(db: ObtalioDatabase) {

    private val hardening = db.hardeningDao()

    /** The stored hardening, reactively; null before the first policy. */
    fun observe(): Flow<HardeningEntity?> = hardening.observe(1)
}
