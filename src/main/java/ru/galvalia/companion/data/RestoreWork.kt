package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.GalvaliaApi
import ru.galvalia.companion.data.api.RestoreWorkBody

/**
 * stationId is wrapped in RestoreWorkBody unchanged.
 */
internal suspend fun restoreWork(api: GalvaliaApi, stationId: String) =
    api.restoreWork(RestoreWorkBody(stationId))
