/*
 * Serializable wrapper for one text string; it has no default, so decoding input without it fails.
 */
package ru.galvalia.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class WhisperBody(val text: String)
