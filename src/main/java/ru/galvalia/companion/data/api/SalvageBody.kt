/*
 * Serializable payload pairing station_id and item_id; neither has a default, so both are
 * required.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SalvageBody(
    val station_id: String,
    val item_id: String,
)
