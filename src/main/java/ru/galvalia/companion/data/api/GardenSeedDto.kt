/*
 * Describes one garden seed record for kotlinx.serialization; keys missing from the input take the
 * defaults shown.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Property names serve directly as serialized keys, so renaming one changes the key that is
 * expected.
 */
@Serializable
data class GardenSeedDto(
    val item_id: String = "",
    val name: String = "",
    val image_hash: String = "",
    val have: Int = 0,
    val result_name: String = "",
    val min: Int = 1,
    val max: Int = 1,
    val grow_label: String = "",
)
