/*
 * Describes one player record that kotlinx.serialization can read and write.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when a key is missing from the input.
 */
@Serializable
data class MasterPlayerDto(
    val player_id: String = "",
    val name: String = "",
    val portrait_hash: String = "",
    val dm_channel: String = "",
    val unread: Int = 0,
)
