/*
 * Serializable trait record; every field has a default, so absent JSON keys decode, with kind
 * becoming positive.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TraitDto(
    val id: String = "",
    val name: String = "",
    val kind: String = "positive",
    val cost: Int = 0,
    val group: String = "",
    val effect: String = "",
    val remedy: String = "",
    val description: String = "",
)
