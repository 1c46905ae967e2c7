package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

/**
 * A character standing in a map area. Every field has a default, so absent keys decode; property
 * names are the JSON keys.
 */
@Serializable
data class AreaCharacterDto(
    val id: String = "",
    val name: String = "",
    val description: String = "",
    val portrait_hash: String = "",
    val portrait_crop: List<Double> = emptyList(),
    val fullbody_hash: String = "",
    val is_merchant: Boolean = false,
    val is_teacher: Boolean = false,
    val notes: List<NoteDto> = emptyList(),
)
