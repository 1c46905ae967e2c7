/*
 * Puts the station id and index, in that order, into a GardenHarvestBody and returns
 * gardenHarvest's GardenHarvestDto.
 */
package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.GalvaliaApi
import ru.galvalia.companion.data.api.GardenHarvestBody
import ru.galvalia.companion.data.api.GardenHarvestDto

internal suspend fun GalvaliaApi.harvestGarden(stationId: String, index: Int): GardenHarvestDto =
    gardenHarvest(GardenHarvestBody(stationId, index))
