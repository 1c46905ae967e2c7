package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.CraftRecipeDto
import ru.galvalia.companion.data.api.CraftStationDto
import ru.galvalia.companion.data.api.MyTraitsDto
import ru.galvalia.companion.data.api.SkillDto
import ru.galvalia.companion.data.api.SkillLearnResultDto
import ru.galvalia.companion.data.api.SkillMemoryDto
import ru.galvalia.companion.data.api.StackDto
import ru.galvalia.companion.data.api.StorageDto
import ru.galvalia.companion.data.api.TraitDto

/**
 * Fetches player data (inventory, groups, storages, skills, shop, traits and crafting)
 * through a shared call helper that wraps each request in a [Result].
 */
class PlayerRepository(private val api: GalvaliaApi) {

    suspend fun inventory(): Result<List<StackDto>> = call { it.inventory() }
    suspend fun group(): Result<List<StackDto>> = call { it.group() }
    suspend fun storages(): Result<List<StorageDto>> = call { it.storages() }

    suspend fun skills(): Result<List<SkillDto>> = call { it.skills() }
    /**
     * Shop entries use SkillDto, the same type as learned skills, so one renderer can serve both
     * lists.
     */
    suspend fun shop(): Result<List<SkillDto>> = call { it.shop() }
    suspend fun skillMemory(): Result<SkillMemoryDto> = call { it.skillMemory() }
    /**
     * The id is passed through unchanged, with no blank or format check here, so callers must
     * supply an id the server accepts.
     */
    suspend fun learnSkill(skillId: String): Result<SkillLearnResultDto> =
        call { it.learnSkill(skillId) }
    suspend fun skillLibrary(): Result<List<SkillDto>> = call { it.skillLibrary() }

    suspend fun myTraits(): Result<MyTraitsDto> = call { it.myTraits() }
    suspend fun traitCatalog(): Result<List<TraitDto>> = call { it.traitCatalog() }

    suspend fun craftStations(): Result<List<CraftStationDto>> = call { it.craftStations() }
    /**
     * Repairs come back as CraftStationDto, the same shape as craftStations.
     */
    suspend fun craftRepairs(): Result<List<CraftStationDto>> = call { it.craftRepairs() }
    suspend fun craftRecipes(): Result<List<CraftRecipeDto>> = call { it.craftRecipes() }

}
