/*
 * Returns the API's player map for the given map id, unchanged.
 */
package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.GalvaliaApi
import ru.galvalia.companion.data.api.PlayerMapDto

internal suspend fun fetchPlayerMap(api: GalvaliaApi, mapId: String): PlayerMapDto =
    api.playerMap(mapId)
