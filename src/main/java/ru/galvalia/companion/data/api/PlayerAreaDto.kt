/*
 * Carries one map area as serializable data: its geometry (polygon points, or center and radius),
 * display color and name options, a target map reference, and its attached characters and notes.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization accepts input missing any key; for
 * example, an absent shape becomes "polygon" and absent lists become empty.
 */
@Serializable
data class PlayerAreaDto(
    val id: String = "",
    val name: String = "",
    val description: String = "",
    val shape: String = "polygon",
    val color: String = "#4aa3ff",
    val radius: Double = 0.0,
    val polygon: List<List<Double>> = emptyList(),
    val center: List<Double> = emptyList(),
    val image_hash: String = "",
    val always_show_name: Boolean = false,
    val target_map_id: String = "",
    val target_map_name: String = "",
    val characters: List<AreaCharacterDto> = emptyList(),
    val notes: List<NoteDto> = emptyList(),
)
