/*
 * Carries an item id, a quantity and a target player id for serialization; durability and enchant
 * may be left out, defaulting to null and empty.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class GiveBody(
    val item_id: String,
    val quantity: Int,
    val target_player_id: String,
    val durability: Int? = null,
    val enchant: String = "",
)
