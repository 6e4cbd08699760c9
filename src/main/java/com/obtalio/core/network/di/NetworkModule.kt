/*
 * Provides the singleton networking stack: a lenient Json, an OkHttpClient whose one interceptor
 * attaches the token, anchors the clock and reports answers, and a Retrofit built on both.
 * Retrofit's base URL comes from a system property when one is set, else from the product, so the
 * property overrides every product.
 */
package com.obtalio.core.network.di

import android.content.Context
import com.obtalio.core.data.TokenStore
import com.obtalio.core.data.prefs.ClockAnchorStore
import com.obtalio.core.data.prefs.DeviceProtectedPrefs
import com.obtalio.core.data.prefs.TeardownStore
import com.obtalio.core.network.ApiProduct
import com.obtalio.core.network.interceptor.RevokedTokenHandler
import dagger.Module
import dagger.Provides
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Singleton
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

@Module
object NetworkModule {

    /**
     * The system property that points the app at another server, such as the stand-in in stubs/;
     * without it the product's own base URL applies.
     */
    const val BASE_URL_PROPERTY = "obtalio.api.base"

    /**
     * The wire's JSON: property names as declared, unknown keys skipped, nulls left out (a
     * WireMinute writes its explicit null), and missing nullable keys read as null.
     */
    @OptIn(ExperimentalSerializationApi::class)
    @Provides
    @Singleton
    fun provideJson(): Json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    /**
     * Sends the device token as a bearer token, anchors the trusted clock to the Date of every
     * answer, and reports answers to token-carrying requests to [revokedTokenHandler].
     */
    @Provides
    @Singleton
    fun provideOkHttpClient(
        @ApplicationContext context: Context,
        tokens: TokenStore,
        clockAnchors: ClockAnchorStore,
        revokedTokenHandler: RevokedTokenHandler,
    ): OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val token = tokens.currentToken()
            // Without a token, the request goes out unchanged, and below it is not reported to the
            // revoked-token handler.
            val request = if (token.isNullOrBlank()) {
                chain.request()
            } else {
                chain.request().newBuilder().header("Authorization", "Bearer $token").build()
            }
            // The token is read once per request, so the header and the report below use the same
            // value even if the store changes meanwhile.
            val response = chain.proceed(request)
            // Every answer carrying a Date header anchors the clock, error statuses included. The
            // anchor pairs the server's time with the local wall clock and boot count at receipt.
            response.headers.getDate("Date")?.let {
                clockAnchors.anchor(it.time, System.currentTimeMillis(), DeviceProtectedPrefs.bootCount(context))
            }
            // Only the encoded path and the status go to the handler. The body is left unread for
            // Retrofit.
            if (!token.isNullOrBlank()) revokedTokenHandler.onAnswer(request.url.encodedPath, response.code)
            response
        }
        .build()

    /** Retrofit on [product]'s base URL, or on the one [BASE_URL_PROPERTY] names. */
    @Provides
    @Singleton
    fun provideRetrofit(client: OkHttpClient, json: Json, product: ApiProduct): Retrofit = Retrofit.Builder()
        .baseUrl(System.getProperty(BASE_URL_PROPERTY) ?: product.baseUrl)
        .client(client)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()

    @Provides
    @Singleton
    fun provideRevokedTokenHandler(teardown: TeardownStore, product: ApiProduct): RevokedTokenHandler =
        RevokedTokenHandler(teardown, product)
}
