/*
 * Returns the craft station list from the API's craftStations call, unchanged.
 */
package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.CraftStationDto
import ru.galvalia.companion.data.api.GalvaliaApi

internal suspend fun GalvaliaApi.loadCraftStations(): List<CraftStationDto> = craftStations()
