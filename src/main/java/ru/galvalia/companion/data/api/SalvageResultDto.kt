package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Result of a salvage request.
 */
@Serializable
data class SalvageResultDto(
    val ok: Boolean = false,
    override val summary: String = "",
    val time_left: Double = 0.0,
    override val pending: Boolean = false,
) : Pendable
