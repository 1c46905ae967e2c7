package ru.galvalia.companion.data.api

import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Builds the Retrofit client of [GalvaliaApi] for a base URL and a token. The token goes with
 * every request as `Authorization: Bearer <token>` (none while it is blank, before login); a 401
 * answer is reported to the expiry handler with [expiredKind] of the path relative to the base URL.
 */
object ApiFactory {
    // Unknown keys in the server's JSON are skipped, so newer servers stay readable.
    private val json = Json { ignoreUnknownKeys = true }

    /** One connection pool for all clients; each [create] only adds its own interceptor. */
    private val http = OkHttpClient()

    @Volatile
    private var onExpired: (Expired) -> Unit = {}

    fun setOnExpired(handler: (Expired) -> Unit) {
        onExpired = handler
    }

    /** What the user typed → a base URL with a scheme (https:// if none) and a trailing slash. */
    fun normalizeBaseUrl(raw: String): String {
        var url = raw.trim()
        if (!url.startsWith("http://", ignoreCase = true) && !url.startsWith("https://", ignoreCase = true)) {
            url = "https://$url"
        }
        return if (url.endsWith("/")) url else "$url/"
    }

    fun create(baseUrl: String, token: String): GalvaliaApi {
        val basePath = baseUrl.toHttpUrl().encodedPath
        val client = http.newBuilder()
            .addInterceptor { chain ->
                val request = chain.request().let { r ->
                    if (token.isBlank()) r else r.newBuilder().header("Authorization", "Bearer $token").build()
                }
                val response = chain.proceed(request)
                if (response.code == 401) {
                    expiredKind(request.url.encodedPath.removePrefix(basePath))?.let { onExpired(it) }
                }
                response
            }
            .build()
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(GalvaliaApi::class.java)
    }
}
