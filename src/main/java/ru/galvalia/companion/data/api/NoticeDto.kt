/*
 * Serializable notice record whose defaults fill any fields absent from decoded input.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class NoticeDto(
    val id: Int = 0,
    val kind: String = "info",
    val text: String = "",
    val created_at: String = "",
    val read: Boolean = false,
)
