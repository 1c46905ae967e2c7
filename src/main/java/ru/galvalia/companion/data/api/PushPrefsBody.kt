/*
 * Serializable request body that carries the single chat notification preference flag.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PushPrefsBody(
    val chat_notifications: Boolean,
)
