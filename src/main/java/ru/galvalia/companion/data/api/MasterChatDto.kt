package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

/**
 * The character's private chat with the project's master: the chat channel id, or
 * available = false when the project has no master to write to.
 */
@Serializable
data class MasterChatDto(
    val available: Boolean = false,
    val channel: String = "",
    val master_name: String = "",
)
