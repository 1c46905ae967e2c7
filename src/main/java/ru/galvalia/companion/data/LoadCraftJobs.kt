/*
 * Returns the craft job list from the API's craftJobs call unchanged.
 */
package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.CraftJobDto
import ru.galvalia.companion.data.api.GalvaliaApi

internal suspend fun GalvaliaApi.loadCraftJobs(): List<CraftJobDto> = craftJobs()
