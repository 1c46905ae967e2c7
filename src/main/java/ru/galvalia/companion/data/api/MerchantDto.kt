/*
 * Serializable merchant record holding a portrait hash, portrait_crop numbers and its list of
 * deals.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class MerchantDto(
    val id: String = "",
    val name: String = "",
    val portrait_hash: String = "",
    val portrait_crop: List<Double> = emptyList(),
    val deals: List<MerchantDealDto> = emptyList(),
)
