package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

/**
 * An item of the project's item library. Price is free text, as the server sends it; every
 * field has a default.
 */
@Serializable
data class LibraryItemDto(
    val id: String = "",
    val name: String = "",
    val description: String = "",
    val category: String = "",
    val price: String = "",
    val rarity: String = "",
    val image_hash: String = "",
)
