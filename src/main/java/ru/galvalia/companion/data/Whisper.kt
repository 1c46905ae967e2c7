/*
 * Wraps the text in a WhisperBody and returns the API's OkDto reply.
 */
package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.GalvaliaApi
import ru.galvalia.companion.data.api.OkDto
import ru.galvalia.companion.data.api.WhisperBody

suspend fun GalvaliaApi.whisper(text: String): OkDto = whisper(WhisperBody(text))
