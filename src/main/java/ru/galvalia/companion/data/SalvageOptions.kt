package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.GalvaliaApi

/** The salvage options for a station. */
internal suspend fun salvageOptions(api: GalvaliaApi, stationId: String) = api.salvageOptions(stationId)
