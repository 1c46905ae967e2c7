/*
 * Returns the API's player list as is, from suspending code.
 */
package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.GalvaliaApi
import ru.galvalia.companion.data.api.PlayerDto

internal suspend fun fetchPlayers(api: GalvaliaApi): List<PlayerDto> = api.players()
