/*
 * Checks how ApiCall maps Retrofit responses and thrown exceptions to ApiResult. Also covers the
 * wire helpers beside it: Instants for ISO-8601 times, the app's JSON settings applied to
 * RulePatch, and PhoneCountries for E.164 numbers.
 */
package com.obtalio.core.network

import com.obtalio.core.network.di.NetworkModule
import com.obtalio.core.network.dto.Ok
import com.obtalio.core.network.dto.RulePatch
import java.net.ConnectException
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import retrofit2.Response

class ApiCallTest {

    /**
     * Builds a failed Retrofit response with a JSON-typed body around a bare raw response of the
     * given status.
     */
    private fun error(status: Int, body: String = ""): Response<Ok> =
        Response.error(body.toResponseBody("application/json".toMediaType()), raw(status))

    private fun raw(status: Int) = okhttp3.Response.Builder()
        .request(Request.Builder().url("http://127.0.0.1/").build())
        .protocol(Protocol.HTTP_1_1).code(status).message("").build()

    @Test
    fun answersMapToResults() = runBlocking {
        assertEquals(ApiResult.Success(Ok), ApiCall.execute { Response.success(Ok) })
        // A conditional GET's 304 is a success without a body, not a broken answer.
        assertEquals(ApiResult.Success(null), ApiCall.execute<Ok?> { error(304) })
        // A 401 maps to Unauthorized whatever code its body names.
        assertEquals(ApiResult.Unauthorized, ApiCall.execute { error(401, """{"code":"invalid_credentials"}""") })
        assertEquals(
            ApiResult.Refused(AdultErrorCode.EMAIL_TAKEN, "email_taken", 409),
            ApiCall.execute { error(409, """{"code":"email_taken","message":"x"}""") },
        )
        // A code that AdultErrorCode knows is mapped to that constant. An unknown code keeps only
        // its text, and a body that is not JSON gives an empty code with its status.
        assertEquals(ApiResult.Refused(null, "rule_not_found", 404), ApiCall.execute { error(404, """{"code":"rule_not_found"}""") })
        assertEquals(ApiResult.Refused(null, "", 400), ApiCall.execute { error(400, "<html>") })
        assertEquals(ApiResult.Broken(503), ApiCall.execute { error(503) })
        // A 2xx answer with no body is Broken for execute, which needs a value, but Success for
        // executeEmpty.
        assertEquals(ApiResult.Broken(204), ApiCall.execute { Response.success<Ok>(204, null) })
        val offline = ApiCall.execute<Ok> { throw ConnectException("refused") }
        assertEquals(ConnectException::class.java, (offline as ApiResult.Offline).cause.javaClass)
        assertEquals(ApiResult.Success(Unit), ApiCall.executeEmpty { Response.success<Unit>(204, null) })
        assertEquals(ApiResult.Unauthorized, ApiCall.executeEmpty { Response.error(401, "".toResponseBody()) })
        assertNull(ApiCall.execute { error(500) }.valueOrNull())
    }

    @Test
    fun instantsAreIso8601() {
        assertEquals("2025-01-31T22:00:00.500Z", Instants.format(1_738_360_800_500))
        assertEquals(1_738_360_800_500, Instants.toEpochMillis("2025-01-31T22:00:00.500Z"))
        // Midnight at +02:00 is 22:00 Z the evening before, the same instant as the line above
        // less its 500 ms.
        assertEquals(1_738_360_800_000, Instants.toEpochMillis("2025-02-01T00:00:00+02:00"))
        // A date with no time part is not read as an instant.
        assertNull(Instants.toEpochMillis("2025-02-01"))
        assertNull(Instants.toEpochMillis(null))
        assertEquals(7L, Instants.toEpochMillisOr("soon", 7L))
    }

    @Test
    fun patchesLeaveOutNullsButSendWireMinutes() {
        val json = NetworkModule.provideJson()
        // commitSeconds, left null, is absent from the output, while the start passed as null to
        // window is written out as null.
        assertEquals(
            """{"mandatory":false,"windowStartMin":null,"windowEndMin":420}""",
            json.encodeToString(RulePatch.serializer(), RulePatch(mandatory = false, commitSeconds = null).window(null, 420)),
        )
        val read = json.decodeFromString(RulePatch.serializer(), """{"windowEndMin":420}""")
        assertEquals(420, read.windowEndMin?.minute)
        assertNull(read.windowStartMin)
    }

    @Test
    fun phoneNumbersTakeTheirE164Form() {
        // A national number's leading 0 gives way to the default country's code. A 00 prefix is
        // read as international, so its own code wins over the default, and a number with + keeps
        // its code.
        assertEquals("+201001234567", PhoneCountries.toE164("010 0123-4567", "EG"))
        assertEquals("+966501234567", PhoneCountries.toE164("00966 50 123 4567", "EG"))
        assertEquals("+447700900123", PhoneCountries.toE164("+44 7700 900123", "SA"))
        // A number that is too short, or one with letters in it, gives null.
        assertNull(PhoneCountries.toE164("12345", "EG"))
        assertNull(PhoneCountries.toE164("010-CALL-ME", "EG"))
    }
}
