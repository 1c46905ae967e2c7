/*
 * Carries a name and value pair for a creature stat, where absent fields decode as empty strings.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CreatureStatDto(
    val name: String = "",
    val value: String = ""
)
