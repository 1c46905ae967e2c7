/*
 * Immutable value holding a base URL, user and character tokens and names, with three master
 * fields defaulting to empty.
 */
package ru.galvalia.companion.data

data class SessionData(
    val baseUrl: String,
    val userToken: String,
    val username: String,
    val characterToken: String,
    val playerName: String,
    val masterProjectId: String = "",
    val masterProjectName: String = "",
    val masterName: String = "",
)
