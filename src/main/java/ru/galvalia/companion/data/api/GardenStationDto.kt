/*
 * Holds one garden station for kotlinx.serialization; every field has a default, so a missing key
 * decodes as empty, false or zero.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class GardenStationDto(
    val id: String = "",
    val name: String = "",
    val ready: Boolean = false,
    val plots: Int = 0,
    val image_hash: String = "",
)
