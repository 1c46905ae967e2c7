/*
 * Holds one creature record decoded through kotlinx.serialization, with combat numbers and nested
 * lists of attacks, extra stats, damage relations and loot.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that leaves out any key and fills in an
 * empty string, zero or empty list; the snake_case property names are used as the serialized key
 * names.
 */
@Serializable
data class CreatureDto(
    val id: String = "",
    val name: String = "",
    val kind: String = "",
    val danger: String = "",
    val description: String = "",
    val image_hash: String = "",
    val image_crop: List<Float> = emptyList(),
    val dodge: Int = 0,
    val armor: Int = 0,
    val guard_hp: Int = 0,
    val health: Int = 0,
    val initiative: Int = 0,
    val attacks: List<CreatureAttackDto> = emptyList(),
    val extra_stats: List<CreatureStatDto> = emptyList(),
    val damage_relations: List<DamageRelationDto> = emptyList(),
    val loot: List<CreatureLootDto> = emptyList(),
)
