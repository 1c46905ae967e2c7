/*
 * Serializable holder for an item id and two durability counts; every field has a default, so
 * absent keys decode as empty or zero.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class WearResultDto(
    val item_id: String = "",
    val durability: Int = 0,
    val durability_max: Int = 0,
)
