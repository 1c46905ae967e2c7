/*
 * Holds one character record for kotlinx.serialization.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so input missing a key still decodes; property names are the
 * serialized keys.
 */
@Serializable
data class CharacterDto(
    val player_id: String       = "",
    val project_id: String      = "",
    val character_name: String  = "",
    val project_name: String    = "",
    val token: String           = "",
    val is_master: Boolean      = false,
    val master_portrait: String = "",
)
