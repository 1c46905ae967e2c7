/*
 * Packs the item id, optional durability and enchant into a WearBody and returns the API's
 * WearResultDto.
 */
package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.GalvaliaApi
import ru.galvalia.companion.data.api.WearBody
import ru.galvalia.companion.data.api.WearResultDto

suspend fun GalvaliaApi.wear(itemId: String, durability: Int?, enchant: String): WearResultDto =
    wear(WearBody(itemId, durability, enchant))
