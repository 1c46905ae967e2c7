/*
 * Serializable drop response whose defaults let ok decode as false and request_id as empty when
 * missing.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DropResultDto(
    val ok: Boolean = false,
    val request_id: String = "",
)
