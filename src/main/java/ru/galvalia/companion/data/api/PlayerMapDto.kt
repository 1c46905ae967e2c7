package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

/**
 * DTO карты игрока.
 */
@Serializable
data class PlayerMapDto(
    val id: String = "",
    val name: String = "",
    val image_hash: String = "",
    val width: Int = 0,
    val height: Int = 0,
    val is_current: Boolean = false,
    val order: Int = 0,
    val notes: List<NoteDto> = emptyList(),
    val areas: List<PlayerAreaDto> = emptyList(),
    val hidden_areas: List<PlayerAreaDto> = emptyList(),
) {
    /** Видимые и скрытые области вместе. */
    val tappableAreas: List<PlayerAreaDto> get() = areas + hidden_areas
}
