/*
 * Decoded push preferences; if chat_notifications is absent from the payload, it decodes as true.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PushPrefsDto(
    val chat_notifications: Boolean = true,
)
