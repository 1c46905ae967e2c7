/*
 * Serializable ingredient record; absent fields decode to defaults, so need is one and have zero.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CraftIngredientDto(
    val item_id: String = "",
    val name: String = "",
    val need: Int = 1,
    val have: Int = 0,
)
