package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.CraftJobDto
import ru.galvalia.companion.data.api.CraftResultDto
import ru.galvalia.companion.data.api.CraftTimeDto
import ru.galvalia.companion.data.api.CreatureDto
import ru.galvalia.companion.data.api.GardenDto
import ru.galvalia.companion.data.api.GardenHarvestDto
import ru.galvalia.companion.data.api.LibraryItemDto
import ru.galvalia.companion.data.api.PendingDto
import ru.galvalia.companion.data.api.RestoreDto
import ru.galvalia.companion.data.api.RestoreResultDto
import ru.galvalia.companion.data.api.SalvageOptionDto
import ru.galvalia.companion.data.api.SalvageResultDto

/**
 * Holds no state of its own. Every method forwards its arguments unchanged to the matching api
 * call, so ids and indexes are never checked here.
 */
class PlayerRepository {

    // Each call runs its request through the shared call helper, which wraps the outcome in a Result.
    suspend fun craftJobs(): Result<List<CraftJobDto>> =
        call { api -> api.playerCraftJobs() }

    suspend fun craftTime(): Result<CraftTimeDto> = call { api -> api.playerCraftTime() }

    /**
     * An empty or unknown recipeId is not rejected here; whatever the request returns comes back
     * inside the Result.
     */
    suspend fun craftStart(recipeId: String): Result<CraftResultDto> =
        call { api -> api.playerCraftStart(recipeId) }

    suspend fun salvageOptions(stationId: String): Result<List<SalvageOptionDto>> =
        call { api -> api.playerSalvageOptions(stationId) }

    suspend fun salvage(stationId: String, itemId: String): Result<SalvageResultDto> =
        call { api -> api.playerSalvage(stationId, itemId) }

    suspend fun garden(stationId: String): Result<GardenDto> = call { api -> api.playerGarden(stationId) }
    /**
     * index is sent as given, with no range or sign check; plant and harvest must use the same
     * slot numbering.
     */
    suspend fun gardenPlant(stationId: String, index: Int, seedId: String): Result<PendingDto> =
        call { api -> api.playerGardenPlant(stationId, index, seedId) }
    suspend fun restore(stationId: String): Result<RestoreDto> = call { api -> api.playerRestore(stationId) }
    suspend fun restoreWork(stationId: String): Result<RestoreResultDto> = call { api -> api.playerRestoreWork(stationId) }

    suspend fun gardenHarvest(stationId: String, index: Int): Result<GardenHarvestDto> =
        call { api -> api.playerGardenHarvest(stationId, index) }

    suspend fun itemLibrary(): Result<List<LibraryItemDto>> = call { api -> api.itemLibrary() }

    suspend fun bestiary(): Result<List<CreatureDto>> = call { api -> api.bestiary() }

}
