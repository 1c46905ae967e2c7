/*
 * Holds one skill record that kotlinx.serialization decodes or encodes, with text fields and three
 * boolean flags.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing keys become empty strings, false or null, and the
 * snake_case property names are the serialized keys.
 */
@Serializable
data class SkillDto(
    val id: String = "",
    val name: String = "",
    val rank: String = "",
    val direction: String = "",
    val skill_type: String = "",
    val cost: String = "",
    val description: String = "",
    val teacher_name: String? = null,
    val teacher_price: String? = null,
    val requirement: String = "",
    val learned: Boolean = false,
    val in_memory: Boolean = false,
    val requested: Boolean = false,
)
