/*
 * Serializable result of ok and request_id; missing fields decode to their defaults, ok false.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SkillLearnResultDto(
    val ok: Boolean = false,
    val request_id: String = "",
)
