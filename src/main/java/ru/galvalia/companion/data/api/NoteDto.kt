/*
 * Holds one note record for kotlinx serialization, with property names used verbatim as snake_case
 * keys.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing any key still decodes, yielding empty strings or
 * false.
 */
@Serializable
data class NoteDto(
    val id: String = "",
    val target_type: String = "",
    val target_id: String = "",
    val text: String = "",
    val updated_at: String = "",
    val author_id: String = "",
    val author_name: String = "",
    val author_portrait_hash: String = "",
    val mine: Boolean = false,
    val tag: String = "",
    val private: Boolean = false,
    val target_name: String = "",
    val map_id: String = "",
    val map_name: String = "",
)
