/*
 * Holds one garden plot as serialized data; snake_case property names double as the keys it is
 * read from and written to.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input missing any key, with state falling back
 * to "empty" and min and max to 1.
 */
@Serializable
data class GardenPlotDto(
    val index: Int = 0,
    val id: String = "",
    val state: String = "empty",
    val seed_name: String = "",
    val result_item_id: String = "",
    val result_name: String = "",
    val result_image_hash: String = "",
    val min: Int = 1,
    val max: Int = 1,
    val planted_by_name: String = "",
    val halves_left: Int = 0,
    val left_label: String = "",
    val progress: Double = 0.0,
)
