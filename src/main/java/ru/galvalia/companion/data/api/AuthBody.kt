/*
 * Serializable holder pairing a username with a password, both required when decoding.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class AuthBody(
    val username: String,
    val password: String
)
