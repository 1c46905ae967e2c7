/*
 * Decodes a garden response. Defaults let absent station, plots or seeds fields decode to default
 * values.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class GardenDto(
    val station: GardenStationDto = GardenStationDto(),
    val plots: List<GardenPlotDto> = emptyList(),
    val seeds: List<GardenSeedDto> = emptyList(),
)
