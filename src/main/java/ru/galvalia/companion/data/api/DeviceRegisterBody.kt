/*
 * Serializable record of a required token and a platform value that defaults to android.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DeviceRegisterBody(
    val token: String,
    val platform: String = "android",
)
