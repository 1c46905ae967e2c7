/*
 * Serializable restore log record whose fields all have defaults, so missing keys decode as empty
 * strings or zero.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RestoreLogDto(
    val player_name: String = "",
    val stage: String = "",
    val stage_label: String = "",
    val amount: Double = 0.0,
    val slot: String = "",
    val note: String = "",
)
