/*
 * Serializable stage amounts; missing needed or invested keys decode as zero.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RestoreStageDto(
    val needed: Double = 0.0,
    val invested: Double = 0.0,
)
