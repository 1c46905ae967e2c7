/*
 * Describes one chat channel for kotlinx serialization; absent fields decode to empty text or zero
 * unread.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Property names, snake_case included, are used unchanged as the serialized keys.
 */
@Serializable
data class ChatChannelDto(
    val id: String = "",
    val kind: String = "",
    val title: String = "",
    val project_id: String = "",
    val character_name: String = "",
    val unread: Int = 0,
)
