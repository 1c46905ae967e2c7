/*
 * Serializable username and token; either missing field decodes as an empty string.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class AuthResultDto(
    val token: String = "",
    val username: String = ""
)
