/*
 * Holds one item stack in serialized form; every field except item_id has a default, so input that
 * lacks those keys still decodes.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class StackDto(
    val item_id: String,
    val name: String = "",
    val rarity: String = "common",
    val category: String = "",
    val price: String = "",
    val description: String = "",
    val image_hash: String = "",
    val quantity: Int = 1,
    val note: String = "",
    val durability: Int = 0,
    val durability_max: Int = 0,
    val enchant: String = "",
    val enchant_name: String = "",
    val enchant_effect: String = "",
    val enchant_icon: String = "",
)
