/*
 * Serializable storage record where only id is required and the other fields default when missing.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class StorageDto(
    val id: String,
    val name: String = "",
    val is_open: Boolean = false,
    val items: List<StackDto> = emptyList(),
)
