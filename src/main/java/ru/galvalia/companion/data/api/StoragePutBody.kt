/*
 * Serializable body carrying an item id and quantity, with defaults for durability, enchant and
 * source.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class StoragePutBody(
    val item_id: String,
    val quantity: Int,
    val durability: Int? = null,
    val enchant: String = "",
    val source: String = "player",
)
