/*
 * Serialisable body holding one recipe_id, which becomes the JSON key unchanged.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CraftStartBody(
    val recipe_id: String,
)
