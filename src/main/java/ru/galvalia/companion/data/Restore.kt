package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.GalvaliaApi

/**
 * stationId goes through unchanged; the API result is returned as is.
 */
internal suspend fun restore(api: GalvaliaApi, stationId: String) = api.restore(stationId)
