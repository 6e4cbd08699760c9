package com.obtalio.core.engine.model

/**
 * The account's lifecycle as the engine sees it.
 *
 * @property state The served lifecycle state, or null when none is known.
 * @property plan The subscription plan, when there is one.
 */
data class LifecycleSnapshot(
    val state: AdultState? = null,
    val plan: String? = null,
)
