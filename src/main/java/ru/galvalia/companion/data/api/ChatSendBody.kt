/*
 * Serializable chat payload for one channel; text and image hash default to empty strings.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ChatSendBody(
    val channel: String,
    val text: String = "",
    val image_hash: String = "",
    val as_master: Boolean = false,
)
