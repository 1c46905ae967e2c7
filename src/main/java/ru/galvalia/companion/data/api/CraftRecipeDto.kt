/*
 * Holds one craft recipe as decoded by kotlinx.serialization; every property has a default, so
 * keys missing from the input take those values.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys as written, with no renaming.
 */
@Serializable
data class CraftRecipeDto(
    val id: String = "",
    val name: String = "",
    val category: String = "",
    val station_id: String = "",
    val station_name: String = "",
    val time_cost: Double = 1.0,
    val time_mode: String = "single",
    val result_quantity: Int = 1,
    val result_name: String = "",
    val party_materials: Boolean = false,
    val can_fail: Boolean = true,
    val ingredients: List<CraftIngredientDto> = emptyList(),
    val blocked: String = "",
    val available: Boolean = false,
    val upgrade_of: String = "",
)
