package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.GalvaliaApi
import ru.galvalia.companion.data.api.RestoreWorkBody

/**
 * A null stationId is still wrapped in RestoreWorkBody, not dropped here.
 */
internal suspend fun restoreWork(api: GalvaliaApi, stationId: String?) =
    api.restoreWork(RestoreWorkBody(stationId))
