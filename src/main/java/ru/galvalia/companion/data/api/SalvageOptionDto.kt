package ru.galvalia.companion.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One salvageable item stack. [have] is how many are held; [yields] are the parts
 * salvaging it yields.
 */
@Serializable
data class SalvageOptionDto(
    val item_id: String = "",
    val name: String = "",
    val image_hash: String = "",
    val category: String = "",
    val time_cost: Double = 0.5,
    val have: Int = 0,
    @SerialName("yield") val yields: List<SalvageYieldDto> = emptyList(),
)
