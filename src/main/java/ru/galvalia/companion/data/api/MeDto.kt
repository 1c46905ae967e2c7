/*
 * Serializable profile record decoded from JSON; every field has a default, so missing keys decode
 * to empty values.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class MeDto(
    val id: String = "",
    val name: String = "",
    val real_name: String = "",
    val character_name: String = "",
    val race: String = "",
    val characteristics: Map<String, Int> = emptyMap(),
    val portrait_hash: String = "",
)
