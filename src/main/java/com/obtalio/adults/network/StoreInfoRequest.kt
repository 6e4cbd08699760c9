/*
 * Serializable request body that carries a list of package name strings.
 */
package com.obtalio.adults.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreInfoRequest(val packages: List<String>)
