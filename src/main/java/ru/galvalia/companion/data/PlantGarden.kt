/*
 * Puts the station id, index and seed id, in that order, into a GardenPlantBody and returns
 * gardenPlant's PendingDto.
 */
package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.GalvaliaApi
import ru.galvalia.companion.data.api.GardenPlantBody
import ru.galvalia.companion.data.api.PendingDto

internal suspend fun GalvaliaApi.plantGarden(stationId: String, index: Int, seedId: String): PendingDto =
    gardenPlant(GardenPlantBody(stationId, index, seedId))
