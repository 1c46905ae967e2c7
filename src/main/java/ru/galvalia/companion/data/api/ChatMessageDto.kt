/*
 * Carries one chat message for kotlinx.serialization; the snake_case property names are the wire
 * keys, and each field defaults to zero or an empty string.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessageDto(
    val id: Long = 0,
    val channel: String = "",
    val author_account: String = "",
    val author_player_id: String = "",
    val author_name: String = "",
    val author_portrait: String = "",
    val text: String = "",
    val image_hash: String = "",
    val created_at: String = "",
)
