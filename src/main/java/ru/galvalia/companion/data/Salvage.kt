package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.GalvaliaApi
import ru.galvalia.companion.data.api.SalvageBody

/**
 * Named arguments keep the two String ids from being swapped.
 */
internal suspend fun salvage(api: GalvaliaApi, stationId: String, itemId: String) =
    api.salvage(SalvageBody(station_id = stationId, item_id = itemId))
