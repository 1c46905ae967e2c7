/*
 * Serializable payload holding one station_id, which has no default, so decoding JSON that lacks
 * it fails.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RestoreWorkBody(
    val station_id: String,
)
