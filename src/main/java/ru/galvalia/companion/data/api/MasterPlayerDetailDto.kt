/*
 * Serializable record of one player's details: id, name, portrait hash, integer characteristics by
 * key, inventory stacks and skills.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so fields missing from the input decode as empty strings or
 * collections.
 */
@Serializable
data class MasterPlayerDetailDto(
    val player_id: String = "",
    val name: String = "",
    val portrait_hash: String = "",
    val characteristics: Map<String, Int> = emptyMap(),
    val inventory: List<StackDto> = emptyList(),
    val skills: List<SkillDto> = emptyList(),
)
