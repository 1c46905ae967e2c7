/*
 * Pairs a damage type with its relation text, where absent fields decode as empty strings.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DamageRelationDto(
    val type: String = "",
    val relation: String = ""
)
