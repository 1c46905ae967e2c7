/*
 * Wraps the string-to-int characteristics map into one request body, sends it, and returns the
 * API's reply.
 */
package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.CharRequestBody
import ru.galvalia.companion.data.api.GalvaliaApi
import ru.galvalia.companion.data.api.OkDto

internal suspend fun requestCharacteristics(
    api: GalvaliaApi, characteristics: Map<String, Int>,
): OkDto = api.requestCharacteristics(CharRequestBody(characteristics))
