package com.obtalio.core.network

/** One product's face of the API: where its server lives and the prefix of its device paths. */
interface ApiProduct {
    /** The path prefix every device call of the product starts with, trailing slash included. */
    val devicePrefix: String

    /** The base URL Retrofit resolves the product's paths against, trailing slash included. */
    val baseUrl: String
}
