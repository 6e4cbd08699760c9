package com.obtalio.adults.ui.rules

import com.obtalio.core.data.db.entity.FactorTermEntity
import com.obtalio.core.network.Instants
import com.obtalio.core.network.dto.FactorSetBody
import kotlinx.serialization.json.Json

/**
 * Factor-set funnel: builds, in one place, both the local lock mirror for a
 * blocking-factor set and the encoded backend directive body.
 */
data class FactorSet(
    val entity: FactorTermEntity,
    val payload: String,
) {
    companion object {
        private const val MILLIS_PER_SECOND = 1000L

        /**
         * @param nowMs the local clock time the deadline is counted from; it is
         * also sent as both timestamps of the directive body.
         */
        fun of(
            json: Json,
            factor: String,
            enabled: Boolean,
            term: BlockTerm,
            nowMs: Long,
        ): FactorSet {
            // A null commitSeconds means no deadline. Otherwise the deadline is the local clock
            // plus the term, e.g. 60 seconds from nowMs 1_000 gives 61_000.
            val deadlineLocalMs = term.commitSeconds?.let { it * MILLIS_PER_SECOND + nowMs }
            // The entity and the body come from the same term and clock reading, so the local
            // mirror and the backend directive describe one setting.
            return FactorSet(
                entity = FactorTermEntity(
                    factor = factor,
                    enabled = enabled,
                    mandatory = term.mandatory,
                    lifetime = term.lifetime,
                    lockedUntilServer = deadlineLocalMs,
                ),
                payload = json.encodeToString(
                    FactorSetBody.serializer(),
                    FactorSetBody(
                        enabled = enabled,
                        mandatory = term.mandatory,
                        termSeconds = term.commitSeconds,
                        lifetime = term.wireLifetime,
                        clientTimeMs = Instants.format(nowMs),
                        authoredAtMs = Instants.format(nowMs),
                    ),
                ),
            )
        }
    }
}
