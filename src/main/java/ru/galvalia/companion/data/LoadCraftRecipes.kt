/*
 * Returns the recipe list from the API's craftRecipes call unchanged.
 */
package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.CraftRecipeDto
import ru.galvalia.companion.data.api.GalvaliaApi

internal suspend fun GalvaliaApi.loadCraftRecipes(): List<CraftRecipeDto> = craftRecipes()
