/*
 * Serializable request body: item_id and quantity are required, while note and enchant default to
 * empty strings and durability to null.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DropBody(
    val item_id: String,
    val quantity: Int,
    val note: String = "",
    val durability: Int? = null,
    val enchant: String = "",
)
