package com.obtalio.adults.network

import kotlinx.serialization.Serializable

/** The store's answer for the packages of a [StoreInfoRequest]. */
@Serializable
data class StoreInfoList(val apps: List<StoreInfoItem>)

/**
 * One package: [found] in the store or not, or still [pending] (ask again later); its names and
 * its base64 [icon] when found.
 */
@Serializable
data class StoreInfoItem(
    val packageName: String,
    val found: Boolean,
    val pending: Boolean = false,
    val nameAr: String? = null,
    val nameEn: String? = null,
    val icon: String? = null,
)
