/*
 * Serializable result that adds an ok flag to the Pendable contract.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PendingDto(val ok: Boolean = false, override val pending: Boolean = false, override val summary: String = "") : Pendable
