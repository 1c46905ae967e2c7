/*
 * Serializable request body giving a station id, an index and a seed item id for planting.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class GardenPlantBody(
    val station_id: String,
    val index: Int,
    val seed_item_id: String
)
