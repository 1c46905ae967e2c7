/*
 * Serializable craft timing record; fields missing from input fall back to their declared
 * defaults.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CraftTimeDto(
    val left: Double = 0.0,
    val per_half: Double = 1.0,
    val half: String = "first"
)
