/*
 * Serializable request body giving the station id and index to harvest.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class GardenHarvestBody(
    val station_id: String,
    val index: Int
)
