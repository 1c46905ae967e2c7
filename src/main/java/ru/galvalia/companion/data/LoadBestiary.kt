/*
 * Returns the creature list from the API's bestiary call unchanged.
 */
package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.CreatureDto
import ru.galvalia.companion.data.api.GalvaliaApi

internal suspend fun GalvaliaApi.loadBestiary(): List<CreatureDto> = bestiary()
