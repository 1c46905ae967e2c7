/*
 * Wraps the recipe id in a CraftStartBody and returns the API's craftStart result for it.
 */
package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.CraftResultDto
import ru.galvalia.companion.data.api.CraftStartBody
import ru.galvalia.companion.data.api.GalvaliaApi

internal suspend fun GalvaliaApi.startCraft(recipeId: String): CraftResultDto =
    craftStart(CraftStartBody(recipeId))
