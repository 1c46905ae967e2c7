/*
 * Returns the API's craftRepairs result, a list of craft stations, unchanged.
 */
package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.CraftStationDto
import ru.galvalia.companion.data.api.GalvaliaApi

internal suspend fun GalvaliaApi.loadCraftRepairs(): List<CraftStationDto> = craftRepairs()
