/*
 * Serializable harvest result; every property has a default, so absent JSON keys decode as empty
 * or zero.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class GardenHarvestDto(
    val name: String = "",
    val quantity: Int = 0,
    override val pending: Boolean = false,
    override val summary: String = "",
) : Pendable
