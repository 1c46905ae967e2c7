/*
 * Holds one craft station decoded by kotlinx.serialization; every property has a default, so keys
 * missing from the input take that value.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CraftStationDto(
    val id: String = "",
    val name: String = "",
    val description: String = "",
    val category: String = "",
    val state: String = "absent",
    val ready: Boolean = false,
    val image_hash: String = "",
    // "craft" by default; "garden" and "room" are recognised by isGarden / isRoom
    val kind: String = "craft",
    val plots: Int = 0,
    val approval: Boolean = false,
    val location: String = "",
    val restorable: Boolean = true,
) {
    /**
     * Exact, case-sensitive match, so any other kind, including the default "craft", leaves both
     * flags false; these getters are not serialized.
     */
    val isGarden: Boolean get() = kind == "garden"
    val isRoom: Boolean get() = kind == "room"
}
