package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

/** Вмещаемость навыков. */
@Serializable
data class SkillMemoryDto(
    val slots: Int = 1,
    val in_memory: List<String> = emptyList(),
    val pending: List<String> = emptyList(),
    val free: Int = 0,
)
