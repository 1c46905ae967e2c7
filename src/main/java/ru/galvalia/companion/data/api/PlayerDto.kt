/*
 * Serializable player record that picks which name to show.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PlayerDto(
    val id: String,
    val name: String = "",
    val character_name: String = "",
) {
    /**
     * A blank or whitespace-only character_name falls back to name, which may also be blank.
     */
    val display: String get() = character_name.ifBlank { name }
}
