/*
 * Wraps Retrofit calls so callers branch on an ApiResult instead of catching exceptions. The call
 * runs, and an IOException short-circuits to Offline. Otherwise the status and body pick the
 * result, and every non-success goes through one failure mapping shared by both entry points.
 */
package com.obtalio.core.network

import java.io.IOException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import retrofit2.Response

/**
 * Runs one Retrofit call and turns its answer, or the lack of one, into an [ApiResult]:
 * 2xx -> Success, 304 -> Success(null), 401 -> Unauthorized, other 4xx -> Refused with the code of
 * the body `{"code": "..."}`, anything else -> Broken, an [IOException] -> Offline.
 */
object ApiCall {

    /**
     * A 2xx without a body is Broken. A 304 (an answer to If-None-Match) has no body and comes back
     * as Success(null), so a conditional call names a nullable type: `execute<AdultPolicyDto?> { ... }`.
     */
    suspend fun <T> execute(call: suspend () -> Response<out T>): ApiResult<T> {
        // Only IOException is caught. Any other exception from the call, cancellation included,
        // reaches the caller.
        val response = try {
            call()
        } catch (e: IOException) {
            return ApiResult.Offline(e)
        }
        val body = response.body()
        @Suppress("UNCHECKED_CAST")
        return when {
            // A 2xx with a null body fails this branch and the next. failure then maps it to
            // Broken, because its status is outside 400..499.
            response.isSuccessful && body != null -> ApiResult.Success(body)
            // The cast is unchecked. Even with a non-null T, the caller receives Success(null)
            // here.
            response.code() == HTTP_NOT_MODIFIED -> ApiResult.Success(null as T)
            else -> failure(response)
        }
    }

    /** For calls whose answer has no body worth reading: any 2xx is Success(Unit). */
    suspend fun executeEmpty(call: suspend () -> Response<Unit>): ApiResult<Unit> {
        val response = try {
            call()
        } catch (e: IOException) {
            return ApiResult.Offline(e)
        }
        return if (response.isSuccessful) ApiResult.Success(Unit) else failure(response)
    }

    private fun failure(response: Response<*>): ApiResult<Nothing> = when (val status = response.code()) {
        HTTP_UNAUTHORIZED -> ApiResult.Unauthorized
        in 400..499 -> {
            // The error body is read here. A missing body, or one that is not a JSON object with a
            // string code, gives "" and a null code.
            val raw = codeOf(response.errorBody()?.string())
            ApiResult.Refused(AdultErrorCode.of(raw), raw, status)
        }
        else -> ApiResult.Broken(status)
    }

    /** The `code` of a refusal body, or "" when the body is not such an object. */
    private fun codeOf(body: String?): String = try {
        // orEmpty turns a missing body into text that fails to parse, landing in the catch. A code
        // that is JSON null or not a primitive also gives "".
        val code = (Json.parseToJsonElement(body.orEmpty()) as? JsonObject)?.get("code")
        (code as? JsonPrimitive)?.contentOrNull.orEmpty()
    } catch (e: SerializationException) {
        ""
    }

    private const val HTTP_NOT_MODIFIED = 304
    private const val HTTP_UNAUTHORIZED = 401
}
