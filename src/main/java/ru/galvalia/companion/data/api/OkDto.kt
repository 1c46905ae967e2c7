/*
 * Single-flag serializable result; ok is false when absent from input.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class OkDto(
    val ok: Boolean = false,
)
