/*
 * Holds one deal item for kotlinx serialization; every field has a default, so JSON with missing
 * keys still decodes.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DealItemDto(
    val item_id: String = "",
    val name: String = "",
    val description: String = "",
    val category: String = "",
    val rarity: String = "common",
    val image_hash: String = "",
    val quantity: Int = 1,
)
