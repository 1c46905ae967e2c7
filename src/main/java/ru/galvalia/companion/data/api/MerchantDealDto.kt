/*
 * Serializable deal record pairing a cost item with a result item.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from the input still decode.
 */
@Serializable
data class MerchantDealDto(
    val id: String = "",
    val cost: DealItemDto = DealItemDto(),
    val result: DealItemDto = DealItemDto(),
    val note: String = "",
)
