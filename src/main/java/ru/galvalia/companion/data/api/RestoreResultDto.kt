/*
 * Restore result decoded by kotlinx.serialization; absent JSON keys fall back to false, empty or
 * zero defaults.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RestoreResultDto(
    val ok: Boolean = false,
    val stage: String = "",
    val amount: Double = 0.0,
    val finished: Boolean = false,
    override val pending: Boolean = false,
    override val summary: String = "",
) : Pendable
