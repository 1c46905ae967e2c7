/*
 * Holds one request record serialized with kotlinx.serialization; every property has a default, so
 * input lacking any key still decodes, and property names are the serialized key names.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Kind falls back to item_use; other strings default to empty, numbers to zero, and both maps to
 * empty string-to-int maps.
 */
@Serializable
data class RequestDto(
    val id: String = "",
    val player_id: String = "",
    val player_name: String = "",
    val kind: String = "item_use",
    val item_id: String = "",
    val item_name: String = "",
    val quantity: Int = 0,
    val source: String = "",
    val status: String = "",
    val note: String = "",
    val requested_at: String = "",
    val payload: Map<String, Int> = emptyMap(),
    val characteristics: Map<String, Int> = emptyMap(),
    val summary: String = "",
    val skill_name: String = "",
    val teacher_name: String = "",
    val price: Int = 0
)
