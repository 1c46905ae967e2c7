/*
 * Serializable record of two trait lists and four counts; any field missing from decoded input
 * becomes an empty list or zero.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class MyTraitsDto(
    val traits: List<TraitDto> = emptyList(),
    val hero: List<TraitDto> = emptyList(),
    val start: Int = 0,
    val spent: Int = 0,
    val gained: Int = 0,
    val balance: Int = 0,
)
