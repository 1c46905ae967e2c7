/*
 * Carries one creature loot entry for kotlinx.serialization, where absent fields decode as empty
 * strings and rarity as common.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CreatureLootDto(
    val name: String = "",
    val image_hash: String = "",
    val rarity: String = "common"
)
