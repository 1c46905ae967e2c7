package ru.galvalia.companion.data.api

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import retrofit2.HttpException

/**
 * Turn a failed call into the Exception it should surface, seeing through Retrofit's
 * "HTTP 4xx" wrapper: we read the error body's `detail`, and if it is present and not blank
 * return a new Exception with *that* as the message. Everything else (non-HTTP errors,
 * unreadable or unparsable bodies, missing detail) passes through untouched.
 */
internal fun serverError(e: Exception): Exception {
    if (e !is HttpException) return e
    // Reading the body can throw; any failure becomes null so the original exception survives.
    val raw = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
    // Empty or non-object bodies, or a non-primitive detail, throw here and yield null.
    val detail = runCatching {
        Json { ignoreUnknownKeys = true }.parseToJsonElement(raw ?: "").jsonObject["detail"]
            ?.jsonPrimitive?.content
    }.getOrNull()
    return if (!detail.isNullOrBlank()) Exception(detail, e) else e
}

/** The same as [serverError], called on the failed call's exception. */
@JvmName("serverErrorOf")
internal fun Exception.serverError(): Exception = serverError(this)
