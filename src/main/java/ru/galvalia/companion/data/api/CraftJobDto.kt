package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Craft-job row from the API. Every field has a default, so missing keys
 * decode to empty strings and [status] falls back to "done".
 */
@Serializable
data class CraftJobDto(
    val id: String = "",
    val recipe_name: String = "",
    val status: String = "done",
    val outcome_name: String = "",
    val outcome_note: String = "",
    val started_slot: String = "",
    val finished_slot: String = "",
)
