/*
 * Serializable chat read request in which channel is required, while last_id defaults to 0 and
 * as_master to false.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ChatReadBody(
    val channel: String,
    val last_id: Long = 0,
    val as_master: Boolean = false,
)
