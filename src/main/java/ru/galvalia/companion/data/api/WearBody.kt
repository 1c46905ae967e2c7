/*
 * Serializable item reference where only item_id must be present; durability and enchant fall back
 * to defaults.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class WearBody(
    val item_id: String,
    val durability: Int? = null,
    /** Энчант: свободная строка. */
    val enchant: String = "",
)
