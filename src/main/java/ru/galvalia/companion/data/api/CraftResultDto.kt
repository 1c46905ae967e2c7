/*
 * Decodes a crafting reply; each field has a default, so absent JSON keys become false, empty or
 * zero.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CraftResultDto(
    val ok: Boolean = false,
    val success: Boolean = false,
    val job_id: String = "",
    val outcome_item_id: String = "",
    val outcome_note: String = "",
    val time_left: Double = 0.0,
    override val pending: Boolean = false,
    override val summary: String = "",
) : Pendable
