/*
 * Serializable body whose two nullable fields default to null, so either may be set alone.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class MeUpdateBody(
    val characteristics: Map<String, Int>? = null,
    val portrait_hash: String? = null,
)
