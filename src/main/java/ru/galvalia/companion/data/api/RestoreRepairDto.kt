/*
 * Serializable repair state with needed and invested amounts, material lists, and a
 * materials-taken flag.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from the input decode as zero, empty or false.
 */
@Serializable
data class RestoreRepairDto(
    val needed: Double = 0.0,
    val invested: Double = 0.0,
    val materials: List<RestoreMaterialDto> = emptyList(),
    val materials_taken: Boolean = false,
    val lacking: List<RestoreMaterialDto> = emptyList(),
)
