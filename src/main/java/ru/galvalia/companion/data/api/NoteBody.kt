/*
 * Serializable note payload; property names are the serialized keys, and omitted tag or private
 * become empty text and false.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NoteBody(
    val target_type: String,
    val target_id: String,
    val text: String,
    val tag: String = "",
    @SerialName("private") val private: Boolean = false,
)
