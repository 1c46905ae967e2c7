/*
 * Serializable restore material record with need and have counts; missing keys decode as empty
 * strings or zero.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RestoreMaterialDto(
    val item_id: String = "",
    val name: String = "",
    val image_hash: String = "",
    val need: Int = 0,
    val have: Int = 0,
)
