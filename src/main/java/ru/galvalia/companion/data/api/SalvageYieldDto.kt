/*
 * Describes one salvage yield entry as a serializable record.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Absent keys decode to defaults: empty strings, and a quantity of 1.
 */
@Serializable
data class SalvageYieldDto(
    val item_id: String = "",
    val name: String = "",
    val quantity: Int = 1,
)
