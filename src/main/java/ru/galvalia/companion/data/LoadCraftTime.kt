/*
 * Returns the single CraftTimeDto from the API's craftTime call unchanged.
 */
package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.CraftTimeDto
import ru.galvalia.companion.data.api.GalvaliaApi

internal suspend fun GalvaliaApi.loadCraftTime(): CraftTimeDto = craftTime()
