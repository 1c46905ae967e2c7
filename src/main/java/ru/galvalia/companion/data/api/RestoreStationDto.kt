/*
 * Serializable station record whose defaults let kotlinx decode JSON missing any key, yielding
 * empty strings, "absent" state and "craft" kind.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RestoreStationDto(
    val id: String = "",
    val name: String = "",
    val state: String = "absent",
    val kind: String = "craft",
    val image_hash: String = "",
)
