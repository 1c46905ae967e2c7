/*
 * Plants a seed into one of a station's plots through the repository and turns the outcome into a
 * message for the user.
 */
package ru.galvalia.companion.ui.craft

import ru.galvalia.companion.Graph
import ru.galvalia.companion.data.api.CraftStationDto
import ru.galvalia.companion.data.api.GardenSeedDto

/**
 * On success, text from awaitingMaster takes priority when it is non-null; on failure, the
 * exception message is shown, or a fallback if it has none.
 */
internal suspend fun plantSeed(
    station: CraftStationDto,
    index: Int,
    seed: GardenSeedDto,
): String = Graph.repository
    .gardenPlant(stationId = station.id, index = index, seedId = seed.item_id)
    .fold(
        onSuccess = { awaitingMaster(it) ?: "Посажено: ${seed.name} — созреет через ${seed.grow_label}" },
        onFailure = { it.message ?: "Не удалось посадить" },
    )
