/*
 * Returns the API's player map list with no local filtering.
 */
package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.GalvaliaApi
import ru.galvalia.companion.data.api.PlayerMapDto

internal suspend fun fetchPlayerMaps(api: GalvaliaApi): List<PlayerMapDto> = api.playerMaps()
