/*
 * Suspending shorthand that returns GalvaliaApi.garden's GardenDto for one station.
 */
package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.GalvaliaApi
import ru.galvalia.companion.data.api.GardenDto

internal suspend fun GalvaliaApi.fetchGarden(stationId: String): GardenDto = garden(stationId)
