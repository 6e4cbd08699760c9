/*
 * Exposes the single subscription row, id 1, as a flow, and lets the device overwrite only its
 * lifecycle state with one it derived itself.
 */
package com.obtalio.core.data.repo

import com.obtalio.core.data.ObtalioDatabase
import com.obtalio.core.data.db.entity.SubscriptionStateEntity
import com.obtalio.core.engine.model.AdultState
import kotlinx.coroutines.flow.Flow

/** The subscription as last served (the single row). */
class SubscriptionRepository(db: ObtalioDatabase) {

    private val subscription = db.subscriptionStateDao()

    /** The stored subscription, reactively; null before the first policy. */
    fun observe(): Flow<SubscriptionStateEntity?> = subscription.observe(ID)

    /** Stores the lifecycle [state] the device derived on its own; nothing before the first policy. */
    suspend fun setDerivedState(state: AdultState) {
        // The stored text is the enum constant's name, so renaming a constant in AdultState
        // changes what gets written.
        subscription.setState(ID, state.name)
    }

    private companion object {
        const val ID = 1
    }
}
