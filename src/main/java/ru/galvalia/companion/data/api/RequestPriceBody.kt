/*
 * Kotlinx-serializable holder for one integer price, encoded as a single-field object.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RequestPriceBody(
    val price: Int,
)
