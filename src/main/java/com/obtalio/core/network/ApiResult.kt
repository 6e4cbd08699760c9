package com.obtalio.core.network

import java.io.IOException

/** What one API call came to. [ApiCall] builds it from a Retrofit answer or from its absence. */
sealed interface ApiResult<out T> {

    /** A 2xx answer with its body; a 304 answer carries a null [value]. */
    data class Success<out T>(val value: T) : ApiResult<T>

    /**
     * A 4xx answer other than 401: the server understood and said no. [rawCode] is the machine
     * code of the answer's body ("" when it has none); [code] is that code when the app knows it.
     */
    data class Refused(
        val code: AdultErrorCode?,
        val rawCode: String,
        val httpStatus: Int,
    ) : ApiResult<Nothing>

    /** No answer: the request failed on the way (no network, refused connection, time-out). */
    data class Offline(val cause: IOException) : ApiResult<Nothing>

    /** An answer that is neither a success nor a refusal, such as a 5xx. */
    data class Broken(val httpStatus: Int) : ApiResult<Nothing>

    /** A 401: the device token is missing, unknown or revoked. */
    data object Unauthorized : ApiResult<Nothing>
}

/** The value of a [ApiResult.Success], or null for every other result. */
fun <T> ApiResult<T>.valueOrNull(): T? = (this as? ApiResult.Success<T>)?.value
