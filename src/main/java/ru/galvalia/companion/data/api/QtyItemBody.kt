/*
 * Serializable item entry with id and quantity; durability defaults to null and enchant to empty.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class QtyItemBody(
    val item_id: String,
    val quantity: Int,
    val durability: Int? = null,
    /** Строка заточки; `""` — без заточки */
    val enchant: String = "",
)
