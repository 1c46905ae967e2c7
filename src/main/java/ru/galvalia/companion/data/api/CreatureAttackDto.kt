/*
 * Serializable description of one creature attack; every field has a default, so fields missing
 * from input take those defaults.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CreatureAttackDto(
    val name: String = "",
    val damage: String = "",
    val to_hit: Int = 0,
    val damage_type: String = "",
    val reach: String = "",
    val description: String = ""
)
