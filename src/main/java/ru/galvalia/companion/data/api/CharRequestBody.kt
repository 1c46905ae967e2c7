/*
 * Serializable wrapper putting a String-to-Int map under the key characteristics.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CharRequestBody(val characteristics: Map<String, Int>)
